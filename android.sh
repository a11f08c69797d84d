#!/bin/bash
# Prepares the Android parts Maven can't: unpacks the AARs (classes onto the class paths, res to
# aapt), then has aapt make R.java (the app's and each library's) and the resource package
# that Robolectric loads.
# Usage: android.sh <framework-res.apk> <target dir>
set -e
framework=$1 target=$2
cd "$(dirname "$0")"
unpack() { # <aar files dir> <unpack dir> <classes dir>: each AAR not also in the app's
    mkdir -p "$2" "$3"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        if [ "$1" != "$target/aar-files" ] && [ -e "$target/aar-files/$(basename "$aar")" ]; then continue; fi
        dir="$2/$(basename "$aar" .aar)"
        [ -d "$dir" ] && continue
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$3"; fi
        done
    done
}
unpack "$target/aar-files" "$target/aars" "$target/classes"
unpack "$target/test-aar-files" "$target/test-aars" "$target/test-classes"

res=() packages=()
for dir in "$target"/aars/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
