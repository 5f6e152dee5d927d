#!/usr/bin/env bash
# Unzips the AARs, puts their classes beside the app's, and makes R and the resource APK with aapt.
# $1: folder of the copied AARs, $2: where R goes, $3: target folder
set -euo pipefail
aars=$1; gen=$2; target=$3
res=(); packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$aars/$name"
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    classes="$target/classes"
    [ "$name" = monitor ] && classes="$target/test-classes"
    mkdir -p "$classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; done
    [ "$name" = monitor ] && continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
res+=(-S "$aars/viewpagerindicator/res")
packages+=(com.viewpagerindicator)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
# src/main/java/de/tornevan/beto/Manifest.java is the app's own copy of the class aapt writes.
rm -f "$gen/de/tornevan/beto/Manifest.java"
