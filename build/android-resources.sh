#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars and target/test-aars, puts their classes on
# the class path (target/classes, target/test-classes), then compiles the app's resources and
# theirs with Debian's aapt into target/resources.ap_ and R.java files.
# Usage: android-resources.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res=$1
target=target
res_args=()
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/assets" "$target/generated-sources/r"
for kind in aars test-aars; do
    out=$target/classes
    [ "$kind" = test-aars ] && out=$target/test-classes
    for aar in "$target/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        # copy-dependencies lists the runtime AARs among the test ones too
        [ "$kind" = test-aars ] && [ -e "$target/aars/$(basename "$aar")" ] && continue
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ "$kind" = aars ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            # androidx.coordinatorlayout.R is the project's own, in src/main/java.
            [ "$package" != androidx.coordinatorlayout ] && packages+=("$package")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework_res" -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$extra"
