#!/usr/bin/env bash
# Run by Maven in generate-sources. javac and Robolectric cannot read an .aar, so this unpacks the
# AARs that maven-dependency-plugin copied out (runtime ones into target/classes, test-only ones
# into target/test-classes) and has Debian's aapt make R for com.log and every library package,
# and the resources apk that Robolectric loads.
set -euo pipefail
target=$1 aars=$2 rdir=$3
base=$(cd "$(dirname "$0")/.." && pwd)
work=$aars/unpacked
rm -rf "$work" "$rdir"
mkdir -p "$work" "$rdir" "$target/classes" "$target/test-classes"
res=() packages=()

unpack() { # aar, folder its classes go to
    local dir=$work/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    [ -d "$dir/res" ] || return 0
    # aapt v1 and the API 29 framework know neither aapt2's <id/> shorthand nor android:lStar.
    rm -rf "$dir"/res/*-v3[0-9]*
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}

for aar in "$aars"/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$aars"/test/*.aar; do
    [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$rdir" -F "$target/resources.apk"
