#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and builds the resource APK with Debian's aapt:
# the libraries' R classes go to generated-sources/aapt, the app keeps its own R.java.
set -euo pipefail
alvo=$1
raiz=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$alvo/classes" "$alvo/generated-sources/aapt"
pastas=() pacotes=()
for aar in "$alvo"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$alvo/classes" -x 'META-INF/*'
    done
    # aapt 1 with the Android 10 framework reads neither of these two forms
    { grep -rl '<id name=' "$dir/res" 2>/dev/null || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
    { grep -rl 'android:lStar' "$dir/res" 2>/dev/null || true; } | xargs -r sed -i '/android:lStar/d'
  fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    pastas+=(-S "$dir/res")
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$raiz/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$raiz/src/main/res" "${pastas[@]}" -F "$alvo/app.ap_" -J "$alvo/generated-sources/aapt" \
  --custom-package androidx.media3.ui --extra-packages "$extras"
# androidx.core asks for the framework's lStar, which aapt 1 can't link; its own lStar stands in
r="$alvo/generated-sources/aapt/androidx/core/R.java"
if [ -f "$r" ] && ! grep -q ColorStateListItem_android_lStar "$r"; then
  sed -i 's/^\( *\)public static int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' "$r"
fi
