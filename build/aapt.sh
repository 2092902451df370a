#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes
# where javac and the tests find them (target/classes), and makes R for the app and every library
# together with the resource package that Robolectric loads, with Debian's aapt.
set -euo pipefail
target=$1
out=$target/aar
rm -rf "$out"
mkdir -p "$out" "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    unzip -q -o "$aar" -d "$dir"
    # Test-only AARs (androidx.test:monitor) stay out of the app; surefire names their classes.jar.
    [ "$(dirname "$aar")" = "$target/aars" ] || continue
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 takes <item type="id" name="x"/> but not the newer <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
