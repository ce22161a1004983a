#!/usr/bin/env bash
# Run by Maven at generate-sources, after copy-dependencies has put every AAR in target/aar:
# unpacks each AAR, puts its classes where javac (target/classes) or the tests (target/test-classes,
# for androidx.test) see them, and runs Debian's aapt over the app's and the libraries' resources,
# writing the R classes to target/generated-sources/r and the resource package to target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar-unpacked target/generated-sources/r
mkdir -p target/aar-unpacked target/classes target/test-classes target/generated-sources/r
resources=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [[ $(basename "$aar") == androidx.test.* ]]; then
        unzip -qo "$dir/classes.jar" -d target/test-classes
        continue
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/app.ap_
