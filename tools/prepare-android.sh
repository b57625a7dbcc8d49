#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): puts the AARs' classes on the class path, makes R and the
# resource apk with Debian's aapt, writes Robolectric's test_config.properties and builds the engine stand-in.
# Usage: prepare-android.sh <project dir> <build dir> <java home>
set -euo pipefail
base=$1; target=$2; jhome=$3
framework=/usr/share/android-framework-res/framework-res.apk
[ -x /usr/bin/aapt ] && [ -f $framework ] || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res; }

unpacked=$target/aar-unpacked; gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"; mkdir -p "$unpacked" "$gen" "$target/classes"
res_args=(); packages=()
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" '*.class'
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # Android 10's aapt does not take the <id name=".."/> shorthand
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I $framework -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.co.meldavex.BLUE
PROPS

gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$target/libGameClient.so" \
  "$base/stubs/native/GameClient.c" -lpthread
