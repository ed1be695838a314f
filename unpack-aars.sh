#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unzips each AAR's classes.jar into the class folder of
# its scope ("main" or "test"), and for "main" runs aapt over the app's and the AARs' resources,
# writing the libraries' R classes and target/resources.ap_ (which Robolectric reads).
set -euo pipefail
scope=$1; shift
cd "$(dirname "$0")"
classes=target/classes
[ "$scope" = test ] && classes=target/test-classes
mkdir -p "$classes"
res=() packages=()
for aar in "$@"; do
    dir=target/aars/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages+=("$package")
    # android.support.* resources clash with androidx.core's, which hold the same names.
    if [ -d "$dir/res" ] && [[ $package != android.support.* ]]; then res+=(-S "$dir/res"); fi
done
[ "$scope" = test ] && exit 0
out=target/generated-sources/aapt
mkdir -p "$out"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$out" \
    --custom-package "${packages[0]}" --extra-packages "$extra" -F target/resources.ap_
find "$out" -name Manifest.java -delete
