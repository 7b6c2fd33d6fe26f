#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar and target/test-aar, compiles the app's resources with theirs through Debian's aapt,
# writes the library R classes, and tells Robolectric where the resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/lstar $T/generated-sources/r
mkdir -p $T/aar-x $T/lstar/res/values $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

res_dirs=() packages=()
unpack() { # AAR, folder whose classpath gets its classes
  local dir=$T/aar-x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  if [ -d "$dir/res" ]; then
    # aapt 1 reads an id declared in values only in the <item type="id"> form
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
}
for aar in $T/aar/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/test-aar/*.aar; do unpack "$aar" $T/test-classes; done

# core uses android:lStar (API 31), which Debian's framework-res.apk (API 29) lacks: a tiny package
# declares it under its real id, given to aapt as a second -I.
cat > $T/lstar/AndroidManifest.xml <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
EOF
cat > $T/lstar/res/values/attrs.xml <<'EOF'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FRAMEWORK -F $T/lstar/lstar.apk

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
  -I $FRAMEWORK -I $T/lstar/lstar.apk --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.apk 2>&1 | { grep -v -i -E 'warning|ResourceType W' || true; }

# The app's own R is src/main/java/net/torrotec/sol5_a/R.java: aapt's must give the same ids.
generated=$T/generated-sources/r/net/torrotec/sol5_a/R.java
for id in $(grep -o -E '[A-Za-z_]+ = 0x7f[0-9a-f]+' src/main/java/net/torrotec/sol5_a/R.java | tr -d ' '); do
  name=${id%%=*}
  if grep -q -E "int $name=" "$generated" && ! grep -q -E "int $name=${id#*=};" "$generated"; then
    echo "aapt gave $name another id than R.java's ${id#*=}" >&2; exit 1
  fi
done
rm "$generated"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=net.torrotec.sol5_a
EOF
