#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt2, from a Maven phase (see pom.xml):
# - unpacks each AAR's classes into target/classes (test AARs into target/test-classes),
# - compiles src/main/res and the AARs' res/, and links them into target/resources.ap_, the
#   resource APK that Robolectric loads (src/test/resources/com/android/tools/test_config.properties),
# - writes R for com.lanmezo.universal and for every AAR package to target/generated-sources/r,
# - pins the ids that the code holds as numbers (the *Ids / *Resources holders) with --stable-ids.
# Usage: bash scripts/build-resources.sh /usr/share/android-framework-res/framework-res.apk
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
out=target/res-build
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/flat" target/classes target/test-classes target/generated-sources/r

# AARs: classes, bundled jars, res/ and the package of their manifest.
packages=()
overlays=()
for scope in provided test; do
    dest=target/classes
    [ "$scope" = test ] && dest=target/test-classes
    for aar in target/aar/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$out/aar/$name"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
            overlays+=(-R "$out/flat/$name.zip")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
rm -rf target/classes/META-INF target/test-classes/META-INF

# The app's own resources, linked last so that they override the libraries'.
if [ -d src/main/res ]; then
    aapt2 compile --dir src/main/res -o "$out/flat/app.zip"
    overlays+=(-R "$out/flat/app.zip")
fi

# Stable ids: every "name = 0x7fTTNNNN" (or its decimal form) in the holder classes.
# The type byte names the resource type.
grep -rhoE '\b[A-Za-z_][A-Za-z0-9_]*\s*=\s*(0x7f[0-9a-fA-F]{6}|21[34][0-9]{7})\s*;' src/main/java |
    sed -E 's/\s*=\s*/ /; s/\s*;$//' |
    while read -r name value; do
        case "$value" in 0x*) id=$((value));; *) id=$value;; esac
        case $(( (id >> 16) & 255 )) in
            4) type=bool;; 7) type=drawable;; 10) type=integer;; 12) type=layout;;
            13) type=menu;; 15) type=string;; 18) type=xml;; *) continue;;
        esac
        printf 'com.lanmezo.isoplexis:%s/%s = 0x%08x\n' "$type" "$name" "$id"
    done | sort -u > "$out/stable-ids.txt"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.lanmezo.universal$' | paste -sd: -)
aapt2 link -o target/resources.ap_ -I "$framework" \
    --manifest src/main/AndroidManifest.xml \
    --java target/generated-sources/r --custom-package com.lanmezo.universal \
    --extra-packages "$extra" --auto-add-overlay --no-version-vectors \
    --stable-ids "$out/stable-ids.txt" \
    "${overlays[@]}"
