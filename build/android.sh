#!/usr/bin/env bash
# Android part of the build, run by Maven in generate-sources: unpacks the AARs that
# maven-dependency-plugin listed, makes R and the resource apk with Debian's aapt, builds the
# piece-detector stand-in (stubs/) with gcc, and links Debian's stockfish into the folder that
# plays the app's native library directory.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r" && mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/native"
res=() packages=()
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
    "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$T/native/libncnnmodel.so" stubs/ncnnmodel.c
ln -sf /usr/games/stockfish "$T/native/libstockfish.so"
