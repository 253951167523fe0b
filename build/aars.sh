#!/usr/bin/env bash
# Unpacks the aar dependencies that Maven copied to target/aars: their classes go on the class
# path (target/classes for the app's libraries, target/aar-test-classes for Robolectric's own
# androidx ones), their res/ go with the app's res/ through aapt, which writes the R classes and
# the resource package that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
base=${1:-$(pwd)}
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/aar-test-classes/com/android/tools" "$t/aars-x" "$t/generated-sources/r"
res=(-S "$base/src/main/res")
pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aars-x/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  dest=$t/classes
  case "$name" in androidx.*) dest=$t/aar-test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  if [ "$dest" = "$t/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/eds.ap_"
cat > "$t/aar-test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/eds.ap_
android_custom_package=com.bellalix.eds
PROPS
