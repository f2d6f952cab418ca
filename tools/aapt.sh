#!/bin/sh
# Unpacks the androidx AARs that maven-dependency-plugin copied to $1/aars, puts their classes into
# $1/classes, and runs Debian's aapt to make R (app and libraries) and the resource apk.
set -e
T="$1"
B="$(cd "$(dirname "$0")/.." && pwd)"
GEN="$T/generated-sources/r"
mkdir -p "$T/classes" "$GEN" "$T/aar-x"
RES=""
PKGS=""
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d="$T/aar-x/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    if [ -d "$d/res" ]; then
      # Debian's aapt (Android 10) needs <item type="id"> and no format= on android: attributes.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      if [ "$n" = constraintlayout ]; then
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
          -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
          -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' {} +
      fi
    fi
  fi
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    PKGS="$PKGS:$pkg"
  fi
done
ASSETS=""
[ -d "$B/src/main/assets" ] && ASSETS="-A $B/src/main/assets"
aapt package -f -m --auto-add-overlay --min-sdk-version 29 --target-sdk-version 34 \
  -M "$B/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" -F "$T/resources.ap_" -S "$B/src/main/res" $RES $ASSETS \
  --extra-packages "${PKGS#:}"
