#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): puts the classes of every unpacked AAR on the
# class path (target/classes) and links the resources with Debian's aapt. Makes R for the app
# package, its other names (dk.jaldedex.resources, dk.jaldedex.app) and every AAR package, and the
# resources file Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "aapt.sh: needs Debian's aapt and android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/generated-sources/r"
res=() packages=dk.jaldedex.resources:dk.jaldedex.app
for file in "$aar"/*.aar; do
  dir=${file%.aar}
  [ "$dir" -nt "$file" ] || { rm -rf "$dir"; unzip -qo "$file" 'classes.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true; }
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages=$packages:$pkg
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"
