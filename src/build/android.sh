#!/usr/bin/env bash
# Maven runs this at generate-sources, after dependency:copy-dependencies has put the support
# library's AARs under target/aar. It brings each AAR's classes onto the class path (compile
# AARs into target/classes, test-only AARs into target/aar-test-classes), makes R for the app and
# for each library package with Debian's aapt, and writes the file through which Robolectric
# finds the app's manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/aar-test-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=()
packages=()
for path in $(find $t/aar/test -name '*.aar' | sort); do
  aar=${path#$t/aar/test/}
  if [ -f $t/aar/main/$aar ]; then classes=$t/classes; else classes=$t/aar-test-classes; fi
  dir=$t/aar-unpacked/${aar%.aar}
  mkdir -p $dir
  unzip -qo $path -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do
    [ -f $jar ] && unzip -qo $jar -d $classes
  done
  if [ $classes = $t/classes ]; then
    [ -d $dir/res ] && res+=(-S $dir/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
  fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I $framework \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.brivetra.saadlimbi
PROPERTIES
