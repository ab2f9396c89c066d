#!/usr/bin/env bash
# Called by the pom (antrun, generate-sources). Args: <basedir> <app package> <build dir>
# 1. unzips every AAR that maven-dependency-plugin copied to <build dir>/aar
# 2. puts their classes.jar (+ libs/*.jar) into <build dir>/aar-classes (the pom adds that dir to kotlinc's and surefire's classpath)
# 3. gathers src/main/assets and pdf.js (from the pdfjs-dist webjar) into <build dir>/assets
# 4. compiles app + AAR resources with aapt 1 into <build dir>/app.ap_ (resources.arsc + assets) and R.java for the app,
#    for every AAR package (AAR classes.jar files do not contain their R classes) and for com.rain.crow (stubs/libs)
# 5. writes Robolectric's build-system config com/android/tools/test_config.properties into <build dir>/test-classes
set -euo pipefail
cd "$1"
PKG="$2"
T="$3"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-unpacked" "$T/aar-classes" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar-unpacked" "$T/aar-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/assets"

for a in "$T"/aar/*.aar; do unzip -qo "$a" -d "$T/aar-unpacked/$(basename "$a" .aar)"; done

# aapt2-era AAR values that aapt 1 rejects: <id name=".."/> tags, and format="" on android: attrs
find "$T/aar-unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +

res=(-S src/main/res)
pkgs=(com.rain.crow)
for d in "$T"/aar-unpacked/*; do
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/aar-classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/aar-classes"; fi; done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

cp -r src/main/assets/. "$T/assets/"
unzip -qjo "$T/kae/pdfjs-dist.jar" '*/legacy/build/pdf.min.js' '*/legacy/build/pdf.worker.min.js' -d "$T/assets/pdfjs"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
  -I "$FW" -J "$T/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$PKG
PROPS
