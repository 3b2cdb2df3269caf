#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin:copy-dependencies has copied every AAR dependency
# to target/aar/<scope>/*.aar. It
#  1. unpacks each AAR and extracts its classes.jar (and libs/*.jar):
#     compile/runtime scope -> target/classes, test scope -> target/test-classes;
#  2. runs Debian's aapt over src/main/res + every AAR's res/, writing
#     target/resources.ap_ (read by Robolectric through test_config.properties)
#     and R.java for the app and for every library package except
#     androidx.fragment (its R.java is committed in src/main/java).
# Needs: apt-get install -y aapt android-framework-res
# Usage: android-res.sh <basedir> <builddir> <java.home>
set -euo pipefail
base=$1; target=$2; jhome=$3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
jar="$jhome/bin/jar"
gen=$target/generated-sources/aapt
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$gen" "$target/aar-unpacked"
mkdir -p "$gen" "$target/classes" "$target/test-classes"

resargs=(-S "$base/src/main/res")
pkgs=()
shopt -s nullglob
for f in "$target"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$f")")
  d="$target/aar-unpacked/$(basename "$f" .aar)"
  mkdir -p "$d" && (cd "$d" && "$jar" xf "$f")
  if [ "$scope" = test ]; then dest="$target/test-classes"; else dest="$target/classes"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$dest" && "$jar" xf "$j" && rm -rf META-INF/MANIFEST.MF)
  done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know the <id name="x"/> shorthand newer AARs use
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    resargs+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  # androidx.fragment.R is committed in src/main/java: do not generate it again
  if [ -n "$pkg" ] && [ "$pkg" != "androidx.fragment" ]; then pkgs+=("$pkg"); fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: ${#pkgs[@]} library R packages: $extra"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" "${resargs[@]}" -A "$base/src/main/assets" \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
