#!/usr/bin/env bash
# Android steps that Maven lacks, run in generate-sources: unpack the AARs that
# maven-dependency-plugin copied (classes onto the class path, resources for aapt), link the
# app's resources with Debian's aapt into target/resources.ap_ (read by Robolectric) and write
# the R classes of the app and of every library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r

unpack() { # aar, classes dir
    local aar=$1 out=$T/aar/$(basename "$1" .aar)
    if [ ! -d "$out" ]; then
        mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' module-info.class -d "$2"
        done
        if [ -d "$out/res" ]; then
            # aapt v1 rejects three aapt2-era forms; rewrite them.
            find "$out/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find "$out/res" -path '*layout*' -name '*.xml' -exec sed -i -E \
                -e 's#"@id/#"@+id/#g' {} +
        fi
    fi
    echo "$out"
}

RES_ARGS=()
for aar in $T/aars/main/*.aar; do
    out=$(unpack "$aar" $T/classes)
    [ -d "$out/res" ] && RES_ARGS+=(-S "$out/res")
done
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes > /dev/null
done

# android:lStar (API 31) is missing from framework-res (API 29): a tiny apk declares it.
if [ ! -f $T/lstar.apk ]; then
    mkdir -p $T/lstar/res/values
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
    cat > $T/lstar/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
    aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FRAMEWORK -F $T/lstar.apk
fi

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
    -I $T/lstar.apk -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
    --output-text-symbols $T

# One R class per library package, holding that library's symbols with the app's values.
java build/LibraryR.java $T/R.txt $T/generated-sources/r $T/aar/*/
