#!/bin/bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied every AAR to target/aar/<scope>/<artifactId>-<version>.aar.
#  1. unzips each AAR; its classes.jar (and libs/*.jar) is extracted into target/classes
#     (test-scope AARs: target/test-classes), which Maven puts on the class paths;
#  2. runs aapt once over the app's res and every AAR's res: R.java for the app package and
#     for each AAR package (--extra-packages) into target/generated-sources/r, and the
#     compiled resource table target/resources.ap_ for Robolectric;
#  3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
# Usage: android-res.sh <project basedir> <project build directory>
set -euo pipefail
base=$1
out=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

res_args=(-S "$base/src/main/res")
extra_packages=()
shopt -s nullglob
for aar in "$out"/aar/*/*.aar; do
  dir=${aar%.aar}
  scope=$(basename "$(dirname "$aar")")
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  classes="$out/classes"; [ "$scope" = test ] && classes="$out/test-classes"
  mkdir -p "$classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    unzip -q -o "$jar" -d "$classes"
  done
  [ "$scope" = test ] && continue          # test-only AARs (androidx.test) bring no resources
  if [ -d "$dir/res" ]; then
    # aapt1 does not know the <id name=".."/> shorthand that newer AARs use
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id ([^>]*[^/])\s*/>#<item type="id" \1/>#g' -e 's#<id ([^>]*)>\s*</id>#<item type="id" \1/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # R.txt lists the R fields the library's code uses; an empty one means no R class is needed
  if [ -s "$dir/R.txt" ]; then
    extra_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" \
  -I "$framework" \
  "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$(IFS=:; echo "${extra_packages[*]}")" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$package
EOF
