#!/usr/bin/env bash
# Package the app's + every AAR's resources with Debian's aapt (v1) into target/resources.ap_ and
# generate R.java for every AAR package (--extra-packages). The app's own R.java is the one in
# src/main/java (its ids are pinned in res/values/public.xml), so aapt's copy of it is dropped.
# usage: aapt-package.sh <project.basedir> <project.build.directory>
set -euo pipefail
base=$1; out=$2
framework=/usr/share/android-framework-res/framework-res.apk
resroot=$out/aar-res
gen=$out/generated-sources/r
rm -rf "$resroot" "$gen"; mkdir -p "$resroot" "$gen"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
pkgs=(); sargs=()
for aar in "$out"/aar/*.aar; do
  d=$resroot/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$d" >/dev/null 2>&1 || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 does not know <id name=".."/> (aapt2 syntax) nor android:lStar (API 31 > framework-res 29)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    sargs+=(-S "$d/res")
  fi
done
# framework-res (API 29) lacks android:dataExtractionRules (API 31): aapt gets a copy without it
mkdir -p "$out/aapt"; manifest=$out/aapt/AndroidManifest.xml
sed '/android:dataExtractionRules=/d' "$base/src/main/AndroidManifest.xml" > "$manifest"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vxF "$app_pkg" | paste -sd: -)
aapt package -f -m -J "$gen" -M "$manifest" -S "$base/src/main/res" "${sargs[@]}" \
  --auto-add-overlay -I "$framework" --extra-packages "$extra" \
  --output-text-symbols "$out" -F "$out/resources.ap_"
rm -f "$gen/${app_pkg//.//}/R.java"
