#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class path (Maven leaves AARs off it) and makes
# R.java and the compiled resources (target/resources.ap_) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
packages=()
resources=()

unpack() { # unpack <folder of .aar files> <classes folder>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        # The test AARs hold the main ones too; those are on the class path already.
        [ "$2" != "$out/classes" ] && [ -f "$out/aar-files/main/$(basename "$aar")" ] && continue
        dir="$out/aar/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
        done
        if [ "$2" = "$out/classes" ]; then
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
            [ -d "$dir/res" ] && resources+=(-S "$dir/res")
        fi
    done
    return 0
}

unpack "$out/aar-files/main" "$out/classes"
unpack "$out/aar-files/test" "$out/test-classes"

mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$extra" \
    -F "$out/resources.ap_"
