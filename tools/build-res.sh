#!/usr/bin/env bash
# The resource step of the Maven build (generate-sources): unpacks the AARs that Maven copied to
# <build dir>/aars, puts their classes on the compile path, and runs Debian's aapt over src/main/res
# and the AARs' res to make <build dir>/resources.apk and the R classes of the app and each library.
# Usage: build-res.sh [build dir, default target]
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for a in "${AARS:-$T/aars}"/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt knows ids only as <item type="id">, and API 29's framework has no android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
# The test-only AARs (Robolectric's androidx.test) give classes to the tests alone.
for a in "$T"/test-aars/*.aar; do
  if [ ! -f "${AARS:-$T/aars}/$(basename "$a")" ]; then
    unzip -p "$a" classes.jar > "$T/test-aar.jar" && unzip -qo "$T/test-aar.jar" -d "$T/test-classes"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.apk"
# androidx.core still reads ColorStateListItem_android_lStar: give it the index of the app's lStar.
core=$T/generated-sources/r/androidx/core/R.java
idx=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$core" | head -1)
sed -i "0,/int ColorStateListItem_lStar/s//int ColorStateListItem_android_lStar = $idx;\n    public static final int ColorStateListItem_lStar/" "$core"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.nortalia.ringtone.forwhatsapp
PROPS
