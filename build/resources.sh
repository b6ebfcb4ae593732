#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies left in target/aars: its classes go into target/classes,
# its res/ beside it for aapt. aapt then makes R (the app's and each library's) and the binary
# resources that Robolectric reads through com/android/tools/test_config.properties. The assets are
# src/main/assets plus databases/MMM.db, which sqlite3 makes from src/main/db/MMM.sql.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/assets/databases"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$t/assets/"; fi
sqlite3 "$t/assets/databases/MMM.db" < src/main/db/MMM.sql
mkdir -p "$t/aar" "$t/classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d="$t/aar/$n"
  unzip -qo "$f" -d "$d" classes.jar AndroidManifest.xml R.txt 'res/*' 2>/dev/null || true
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' >/dev/null 2>&1
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -d "$d/res" ]; then
    # Debian's aapt knows <item type="id">, not the <id> tag of newer libraries.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.belmetix.feed
PROPS
