#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aars and makes the R classes with Debian's aapt.
# Main AARs' classes go to target/classes, test AARs' (Robolectric's androidx.test) to target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$(realpath -m "${1:-target}")
res=(); pkgs=()
unpack() { # $1 = AAR folder, $2 = classes destination
  local name x
  name=$(basename "$1"); x=$t/aar/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x"
    (cd "$x" && jar xf "$(ls "$1"/*.aar)")
    if [ -d "$x/res" ]; then
      find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"/d' {} +
    fi
  fi
  mkdir -p "$2"
  [ -f "$x/classes.jar" ] && (cd "$2" && jar xf "$x/classes.jar")
  for j in "$x"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && jar xf "$j"); done
  return 0
}
for d in $t/aars/main/*/; do
  unpack "${d%/}" $t/classes
  x=$t/aar/$(basename "$d")
  if [ -d "$x/res" ]; then
    res+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
for d in $t/aars/test/*/; do
  [ -d "$t/aars/main/$(basename "$d")" ] || unpack "${d%/}" $t/test-classes
done
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
core=$t/generated-sources/r/androidx/core/R.java
if [ -f "$core" ] && ! grep -q ColorStateListItem_android_lStar "$core"; then
  sed -i 's|^\(\s*\)public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar = \2;|' "$core"
fi
