#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), compiles
# src/main/res with theirs through aapt, and writes R for the app and for each library package,
# plus the test_config.properties through which Robolectric finds the manifest and resources.
set -e
cd "$(dirname "$0")/.."
T=target GEN=target/generated-sources/r
rm -rf $T/aar $GEN
mkdir -p $T/aar $GEN $T/classes/com/android/tools
RES=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1 || true
  done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2 >> $T/aar/packages
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN -F $T/resources.ap_ \
  -S src/main/res "${RES[@]}"
R=$GEN/com/obmeren/qr/R.java
sed -i 's/public static final class/public static class/' $R
KINDS=$(grep -o 'public static class [a-z]*' $R | cut -d' ' -f4)
for p in $(sort -u $T/aar/packages); do
  f=$GEN/${p//.//}/R.java
  mkdir -p "$(dirname "$f")"
  { echo "package $p; public final class R {"
    for k in $KINDS; do echo "public static class $k extends com.obmeren.qr.R.$k {}"; done
    echo "}"; } > "$f"
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.obmeren.qr\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties
