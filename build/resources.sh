#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, Robolectric's own into
# target/test-classes), links the app's and the AARs' resources with Debian's aapt into R classes and
# target/resources.ap_, and tells Robolectric where the manifest and the resources are.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=()
for aar in $(cd "$target/aars" && find . -name '*.aar' | sort); do
  dir="$target/aar/${aar%.aar}"
  mkdir -p "$dir"
  unzip -qo "$target/aars/$aar" -d "$dir"
  case "$aar" in
    ./androidx/test/*) out="$target/test-classes" ;;
    *) out="$target/classes" ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages com.prisario.photoeditor:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.fragment:android.support.graphics.drawable:com.bumptech.glide
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" \
  "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
