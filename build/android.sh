#!/usr/bin/env bash
# Joins the support library's AARs and the app's resources to the Maven build:
# unpacks each AAR's classes into the class paths, links every res folder with Debian's aapt
# (R.java with final ids) and tells Robolectric where the manifest and resource apk are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
pkg=com.Pelretor.suaraMUSIKPERSIB
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r"

unpack() { # aar file, classes folder
  local dir="$target/aar/$(basename "$1" .aar)"
  if [ ! -e "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # exit code 11: the jar holds nothing but META-INF
      [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
    touch "$dir/.done"
  fi
}

res=() extra=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -e "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra_list=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.apk" \
  ${extra_list:+--extra-packages "$extra_list"}

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=$pkg
PROPS
