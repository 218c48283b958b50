#!/usr/bin/env bash
# Does for the AARs that Maven copied to TARGET/aar what Android's Gradle plugin does for an app:
# each AAR's classes.jar is unzipped into TARGET/classes, and aapt links the app's manifest and
# assets with the resources of every AAR into TARGET/resources.ap_ (read by Robolectric) and into
# R.java for the app and for each AAR's package, so that all share one set of resource ids.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/generated-sources/r" "$target/aar-unpacked"
mkdir -p "$target/classes" "$target/generated-sources/r"
packages=()
sources=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # Debian's aapt is older than the AARs: its framework-res is API 29, so later attributes go,
    # and it takes an id only in the long form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e '/name="android:lStar"/d' \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
    sources+=(-S "$dir/res")
  fi
done
assets=()
[ -d src/main/assets ] && assets+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$framework" "${sources[@]}" "${assets[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
