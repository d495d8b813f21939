#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the Android libraries (AARs) where javac
# and the tests see them, makes R for the app and the libraries with aapt, and tells Robolectric
# where the app's manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-res"

unpack() { # aar-folder classes-folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$target/aar-res/$name"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack "$target/aars" "$target/classes"

resdirs=() packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar-res/$(basename "$aar" .aar)"
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p src/main/res
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    --extra-packages "$extra" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.welraren
EOF
