#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies put in $1/aars: its classes.jar and libs/*.jar into $1/classes,
# its res into $1/aar-res/NAME (made readable for Debian's aapt 1), its package name into $1/aar-packages.
set -euo pipefail
out=$1
rm -rf "$out/aar" "$out/aar-res"
mkdir -p "$out/classes" "$out/aar-res"
packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$out/aar-res/$name"
        find "$out/aar-res/$name" -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$out/classes/META-INF"
(IFS=:; echo "${packages[*]}") > "$out/aar-packages"
