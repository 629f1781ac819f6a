#!/usr/bin/env bash
# Makes R (the app's, and one per library package) and the resource apk with Debian's aapt 1,
# from the app's res and the AARs' res that libs/unpack.sh left in $1.
set -euo pipefail
cd "$(dirname "$0")"
libs=$1
mkdir -p target/generated-sources/r target/assets
res=(-S src/main/res)
for dir in "$libs"/aar-res/*; do res+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -A target/assets -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$(cat "$libs/aar-packages")" -F target/resources.ap_
