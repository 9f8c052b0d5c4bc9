#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes (the
# androidx.test ones to target/test-lib, for surefire), and aapt makes R from src/main/res with
# the AARs' resources, plus target/resources.ap_ and the config that Robolectric reads.
set -e
root=$(pwd)
cd target
rm -rf aar generated-sources/r
mkdir -p aar classes test-lib generated-sources/r test-classes/com/android/tools
res=""
pkgs=""
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d "aar/$n"
  case "$n" in androidx.test.*) dest=test-lib ;; *) dest=classes ;; esac
  for j in "aar/$n/classes.jar" aar/"$n"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]; }
  done
  [ "$dest" = classes ] || continue
  [ -d "aar/$n/res" ] && res="$res -S aar/$n/res"
  pkg=$(tr '\n' ' ' < "aar/$n/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  pkgs="$pkgs${pkgs:+:}$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" $res \
  --extra-packages "$pkgs" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$root/src/main/AndroidManifest.xml" "$root/target/resources.ap_" \
  > test-classes/com/android/tools/test_config.properties
