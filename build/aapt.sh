#!/usr/bin/env bash
# Packs the app's resources and assets with aapt and writes R for the app package and the library packages
# whose R the code imports. Usage: aapt.sh <target dir>
set -e
cd "$(dirname "$0")/.."
target=$1
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/assets"
cp -r src/main/assets/. "$target/assets/" 2>/dev/null || true
# the bundled app config ships encrypted: AES-128/CBC with the key and IV of res/values/settings.xml, Base64
setting() { sed -n "s:.*name=\"$1\"[^>]*>\([0-9a-f]*\)<.*:\1:p" src/main/res/values/settings.xml; }
mkdir -p "$target/assets/config"
for json in src/main/config/*.json; do
    [ -f "$json" ] || continue
    openssl enc -aes-128-cbc -K "$(setting encryptionKey)" -iv "$(setting encryptionIv)" -a -A \
        -in "$json" -out "$target/assets/config/$(basename "$json" .json)"
done
args=(-S src/main/res)
for aar in appcompat-v7 recyclerview-v7 cardview-v7 acra leakcanary-android facebook-android-sdk library zxing-android-embedded; do
    [ -d "$target/aar/$aar/res" ] && args+=(-S "$target/aar/$aar/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" -A "$target/assets" -J "$gen" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview:com.squareup.leakcanary:com.facebook:com.solrafen.draw:com.viewpagerindicator:com.google.zxing.client.android \
    -F "$target/resources.ap_"
