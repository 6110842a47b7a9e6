#!/usr/bin/env bash
# Build step run by the pom (generate-sources): puts each unpacked AAR's classes on the class path,
# links the app's resources with the AARs' through Debian's aapt into R and target/resources.ap_,
# and tells Robolectric where they are.
set -euo pipefail
T=${1:-target}; A=$T/aars
for f in $(find $T/aar-files -name '*.aar'); do
  d=$A/$(dirname "${f#$T/aar-files/}"); [ -f $d/AndroidManifest.xml ] || { mkdir -p $d; unzip -qo $f -d $d; }
done
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); pk=()
for d in $(find $A -name AndroidManifest.xml -printf '%h\n' | sort); do
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  pk+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
  case $d in */com/android/support/support-compat/*) continue;; esac
  [ -d $d/res ] && res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pk[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.pellania.reminder
END
