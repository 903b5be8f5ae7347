#!/usr/bin/env bash
# Build step that Maven runs before compiling (argument: Capacitor's src/main folder). Unpacks each
# AAR that Maven copied into target/aar, puts its classes into target/classes, then links the app's,
# Capacitor's and every library's resources with aapt 1: the libraries' R classes go to
# target/generated-sources/aapt, the resources to target/resources.ap_, the merged assets to
# target/assets. The app's own R.java files stay as they are: aapt writes no R for their packages.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")/target"
packages=com.getcapacitor.android
res=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither <id name=".."/> nor API 31's android:lStar
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
rm -rf assets generated-sources/aapt
mkdir -p assets generated-sources/aapt
cp -r ../src/main/assets/. "$capacitor/assets/." assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res -S "$capacitor/res" "${res[@]}" -A assets \
    -J generated-sources/aapt -F resources.ap_ \
    --custom-package com.getcapacitor.android --extra-packages "$packages"
