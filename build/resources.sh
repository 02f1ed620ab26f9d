#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  - unpacks the AARs that dependency:copy-dependencies left in target/aars (classes into target/classes,
#    test-only ones into target/test-classes),
#  - compiles the app's and the AARs' resources with aapt into target/app.apk and the libraries' R classes,
#  - checks that the committed R.java files agree with aapt's numbers,
#  - tells Robolectric where the resources are, and makes the stub server's certificate and trust store.
set -euo pipefail
framework=$1
target=target
unpacked=$target/aars/unpacked
gen=$target/generated-sources/aapt
rgen=$target/aapt-r
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$gen"

unpack() { # aar, classes folder
    local name dir
    name=$(basename "$1" .aar)
    dir=$unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    # aapt v1 does not read <id name="x"/>, and API 29's framework has no android:lStar (core's color
    # state lists then ignore it)
    if [ -d "$dir/res/values" ]; then
        sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>##g' "$dir"/res/values/*.xml
    fi
    return 0
}

resdirs=(-S src/main/res)
packages=()
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$unpacked/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

rm -rf "$rgen" && mkdir -p "$rgen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resdirs[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$rgen" -F "$target/app.apk"

# The committed R classes are compiled; aapt's numbers for what is shipped must equal theirs
# (res/values/public.xml pins them). aapt v1 always makes attr the first type, so androidx.fragment's
# anim, animator and attr numbers (and the styleable indexes that follow attr ids) cannot be kept:
# the fragment code uses its ids as view tags and its styleables of framework attrs, which agree.
fields() { # R.java -> "type.name value" lines, values in decimal, arrays (styleables) left out
    awk '/class [a-z_]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
         /static (final )?int [A-Za-z0-9_]+ *= *[0-9x]/ {
             line = $0; sub(/.*int /, "", line); gsub(/[ ;]/, "", line); split(line, kv, "=")
             print type "." kv[1], kv[2] }' "$1" |
    while read -r key value; do echo "$key $((value))"; done | sort
}
for r in com/miriria/chat/R.java androidx/fragment/R.java; do
    differ=$(join <(fields "src/main/java/$r") <(fields "$rgen/$r") | awk '$2 != $3' |
        grep -Ev '^(anim|animator|attr|styleable)\.' || true)
    if [ -n "$differ" ]; then
        echo "resources.sh: $r differs from aapt's numbers (name, committed, aapt):"; echo "$differ"; exit 1
    fi
    rm "$rgen/$r"
done
rm -rf "$gen" && cp -r "$rgen" "$gen"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.miriria.chat
EOF

# HTTPS certificate of the chat server stand-in (stubs/), trusted by the app's JVM through surefire's settings.
stub=$target/stub
if [ ! -f "$stub/truststore.p12" ]; then
    mkdir -p "$stub"
    keytool -genkeypair -keystore "$stub/server.p12" -storetype PKCS12 -storepass changeit -alias server \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=ip:127.0.0.1,dns:localhost
    keytool -exportcert -keystore "$stub/server.p12" -storepass changeit -alias server -file "$stub/server.cer"
    keytool -importcert -noprompt -keystore "$stub/truststore.p12" -storetype PKCS12 -storepass changeit \
        -alias server -file "$stub/server.cer"
fi
