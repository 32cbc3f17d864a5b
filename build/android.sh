#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of every AAR on the class path, makes the R
# classes of the app and its libraries and one resource apk with aapt, and copies the sources that
# compile (all of src/main/java but the paths given in $1) to target/sources/main.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/sources/main $t/generated-sources/r $t/aar/res
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar/res

unpack() { # aar, class output directory
  local work=$t/aar/x/$(basename "$1" .aar)
  rm -rf "$work"; mkdir -p "$work"; unzip -q -o "$1" -d "$work"
  [ -f "$work/classes.jar" ] && unzip -q -o "$work/classes.jar" -d "$2"
  for jar in "$work"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"; done
  if [ -d "$work/res" ] && [ -s "$work/R.txt" ]; then
    cp -r "$work/res" "$t/aar/res/$(basename "$1" .aar)"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
  fi
}
packages=()
for aar in $t/aar/main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aar/test/*.aar; do [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes; done

# aapt1 reads neither <id name=".."/> nor android:lStar (newer than its framework).
find $t/aar/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e 's|\s*android:lStar="[^"]*"||g' {} +
find $t/aar/res -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\s*\/>/d' {} +

res=(); for d in $t/aar/res/*; do res+=(-S "$d"); done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
# The app's own R.java in src/main/java stays its R class; public.xml keeps the ids equal.
rm -f $t/generated-sources/r/com/pelraro/aisocial/R.java
# ColorStateListItem_lStar's index stands in for the dropped android:lStar.
for r in $(grep -rl 'ColorStateListItem_lStar' $t/generated-sources/r); do
  sed -i 's|^\(\s*public static \(final \)\?int \)ColorStateListItem_lStar\(\s*=\s*[0-9]*;\)|&\n\1ColorStateListItem_android_lStar\3|' "$r"
done

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.pelraro.aisocial
PROPS

mkdir -p $t/sources/main
cp -r src/main/java/. $t/sources/main/
for path in ${1:-}; do rm -f "$t/sources/main/$path"; done
