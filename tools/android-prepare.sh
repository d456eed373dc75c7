#!/usr/bin/env bash
# Build step run by the pom in generate-sources (Maven has no Android plugin that fits here):
#  1. copies the sources (src/main/java and the SDK stand-ins in stubs/sdk) into target/src-main,
#     less the files named in the build-exclusion list;
#  2. unpacks each AAR: classes.jar and libs/*.jar into target/classes (test AARs into
#     target/test-classes), res/ into target/aar/<name>/res with the rewrites aapt v1 needs;
#  3. runs aapt: R.java for the app, its libraries and the beauty module, and the resource apk
#     that Robolectric loads (target/resources.ap_).
# Usage: android-prepare.sh <build dir> <build-exclusions file> <framework-res.apk>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
exclusions=$2
framework=$3
cd "$base"

# 1. sources less the exclusions; no classes of an earlier build are left to compile against
rm -rf "$target/src-main" "$target/classes" "$target/kotlin-classes"
mkdir -p "$target/src-main"
cp -r src/main/java/. "$target/src-main/"
[ -d stubs/sdk ] && cp -r stubs/sdk/. "$target/src-main/"
if [ -f "$exclusions" ]; then
  while IFS= read -r line; do
    line=${line%%#*}; line=${line%"${line##*[![:space:]]}"}
    [ -n "$line" ] || continue
    # a line ending in / takes out a whole folder
    rm -rf "$target/src-main/${line#src/main/java/}" "$target/src-main/${line#stubs/sdk/}"
  done < "$exclusions"
fi

# 2. AARs
unpack() { # <aar dir> <classes dir>
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # aapt v1: <id name=../> is <item type="id" ../>; no format= on redeclared android: attrs;
        # no forward @id/ references
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      fi
      touch "$dir/.done"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>&1 | { grep -v '^caution: excluded' || true; }
    done
  done
  return 0
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# 3. aapt
res_args=(-S src/main/res)
packages=com.tencent.liteav.demo.beauty
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$framework" "${res_args[@]}" "${assets[@]}" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$packages"
