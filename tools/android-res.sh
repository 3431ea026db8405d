#!/bin/bash
# Android resources for a Maven build, with Debian's aapt (v1):
#  1. unzip each copied AAR (target/aar/{main,test}/*.aar) next to itself
#  2. compile app + AAR resources into target/app.ap_ (Robolectric's android_resource_apk)
#  3. generate R classes for the app and every AAR package that has an R.txt -> target/r.jar
# usage: android-res.sh <src/main dir> <target dir> <framework-res.apk> <android-all.jar>
set -euo pipefail
SRC=$1 T=$2 FW=$3 ANDROID_ALL=$4

# 1. unzip AARs; aapt v1 predates the aapt2 short form <id name="x"/>: rewrite it
for f in "$T"/aar/*/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; unzip -q -o "$f" -d "$d"
  { grep -rl '<id name=' "$d/res" 2>/dev/null || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
  touch "$d"
done

# 2. framework-res.apk is Android 10 (API 29). Attributes added later (e.g. android:lStar, API 31)
# go into a small extra 'android' package (id 0x01) with their real ids, read from android-all's android.R$attr
shim=$T/android-shim
if [ ! -f "$shim/shim.apk" ]; then
  rm -rf "$shim"; mkdir -p "$shim/res/values" "$shim/cls"
  aapt dump resources "$FW" | sed -n 's|.*spec resource 0x0101[0-9a-f]* android:attr/\([^:]*\):.*|\1|p' | sort > "$shim/fw-attrs.txt"
  unzip -q -o "$ANDROID_ALL" 'android/R$attr.class' -d "$shim/cls"
  javap -constants -cp "$shim/cls" 'android.R$attr' | sed -n 's/.* static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | sort > "$shim/all-attrs.txt"
  { echo '<resources>'
    join -v1 "$shim/all-attrs.txt" "$shim/fw-attrs.txt" | while read -r n id; do
      printf '  <attr name="%s"/><public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$n" "$id"; done
    echo '</resources>'; } > "$shim/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$shim/AndroidManifest.xml"
  aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -F "$shim/shim.apk"
fi

# 3. one resource table for app + all AARs (app first = highest priority, AARs as overlays)
RES=() PKGS=()
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  [ -d "$d" ] || continue
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/r-src" "$T/r-classes"; mkdir -p "$T/r-src" "$T/r-classes"
aapt package -f -m --auto-add-overlay -M "$SRC/AndroidManifest.xml" -S "$SRC/res" "${RES[@]}" \
  -I "$FW" -I "$shim/shim.apk" -J "$T/r-src" -F "$T/app.ap_" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" 2>&1 | { grep -v '^ResourceType W\|^$' || true; }
# the app's own R.java is in the sources, with the same ids (res/values/public.xml pins them)
rm -f "$T/r-src/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$SRC/AndroidManifest.xml" | head -1 | tr . /)/R.java"
find "$T/r-src" -name R.java > "$T/r-src/files.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/r-classes" @"$T/r-src/files.txt"
jar cf "$T/r.jar" -C "$T/r-classes" .
echo "android-res: $(wc -l < "$T/r-src/files.txt") R classes, ${#RES[@]} -S args -> $T/app.ap_, $T/r.jar"
