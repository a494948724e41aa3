#!/bin/bash
# Unpacks the AARs listed by the dependency plugin, puts their classes on the class path, runs
# Debian's aapt over the app's and the libraries' resources (R for every package, the resource APK
# with the assets) and writes Robolectric's test_config.properties.
set -e
target="$PWD/target"
own_packages="de.valvovel.romanische_kirchen de.valvovel.datamanager de.valvovel.startpage de.valvovel.map de.valvovel.mediaplayer de.valvovel.cards de.valvovel.webview de.valvovel.popover"
mkdir -p "$target/aars" "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, class output directory
    local dir="$target/aars/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    echo "$dir"
}

res_args=() packages=($own_packages)
for aar in $(tr ':' '\n' < "$target/aars-main.txt"); do
    dir=$(unpack "$aar" "$target/classes")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
    fi
done
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
    grep -q "$aar" "$target/aars-main.txt" || unpack "$aar" "$target/test-aar-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=de.valvovel.romanische_kirchen
PROPS
