#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has written
# target/aar-main.txt and target/aar-test.txt (ordered lists of AAR files in ~/.m2).
#  - unpacks every AAR; its classes.jar (+ libs/*.jar) go into target/classes (test-only AARs: target/test-classes)
#  - compiles app + library resources with Debian's aapt (v1) against API 29 framework-res:
#    R.java for the app package and every library package that has resources (--extra-packages),
#    and a resource apk for Robolectric's binary resource mode
#  - writes com/android/tools/test_config.properties so Robolectric finds manifest + resource apk
set -euo pipefail
cd "$(dirname "$0")"
BASE=$PWD
T=$BASE/target
APP_PKG=com.quararo.gif
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# unz ZIP DIR (unzip if installed, else the JDK's jar tool)
if command -v unzip >/dev/null; then unz() { unzip -qo "$1" -d "$2"; }
else unz() { mkdir -p "$2" && (cd "$2" && jar xf "$1"); }; fi

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

IFS=: read -r -a MAIN <<<"$(cat "$T/aar-main.txt")"
IFS=: read -r -a ALL <<<"$(cat "$T/aar-test.txt")"

res_args=(); pkgs=()
for f in "${ALL[@]}"; do
  [ -n "$f" ] || continue
  n=$(basename "$f" .aar); d=$T/aar/$n
  unz "$f" "$d"
  dest=$T/test-classes
  for m in "${MAIN[@]}"; do [ "$m" = "$f" ] && dest=$T/classes && break; done
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$dest"; done
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # configs for API 30+ cannot compile against API 29's framework-res (e.g. @android:color/system_accent1_*)
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
    # aapt2-only syntax that aapt v1 rejects: a format on a framework attr in <declare-styleable>
    # ("already defined"), the <id name=.../> shorthand ("Found tag id where item is expected") and a
    # percent <dimen> ("Fraction types not allowed", material >= 1.6)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
      -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<dimen name="([^"]*)">([0-9.]+%p?)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/g' {} +
    # aapt v1 wants ids referenced as @id/x to be declared already; aapt2 allows forward references
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  fi
done
rm -f "$T"/classes/META-INF/MANIFEST.MF "$T"/test-classes/META-INF/MANIFEST.MF
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
  -M src/main/AndroidManifest.xml
  -I "$FW"
  -S src/main/res "${res_args[@]}"
  "${assets[@]}"
  --custom-package "$APP_PKG" --extra-packages "$extra"
  -J "$T/generated-sources/r"
  -F "$T/app-resources.ap_")
"${cmd[@]}" || { echo "aapt failed: ${cmd[*]}" >&2; exit 1; }

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/app-resources.ap_
android_custom_package=$APP_PKG
EOF
