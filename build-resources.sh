#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied to
# target/aars: their classes go onto the class path (target/classes, or target/test-classes for
# the test-only androidx.test ones), and Debian's aapt links their res with src/main/res into R.java
# and a resources apk, which Robolectric finds through com/android/tools/test_config.properties.
# It also makes the files that point the app at the fortune API stand-in in stubs/: a hosts file and
# the stand-in's self-signed certificate with its trust store.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
packages=()
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    case $dir in */androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out; fi
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -J $t/generated-sources/r -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.jallara.ziweiyang.ziweiyangapp
EOF
echo "127.0.0.1 api.fortune-app.example" > $t/hosts
if [ ! -f $t/fortune-api-trust.p12 ]; then
    keytool -genkeypair -alias api -keyalg RSA -dname CN=api.fortune-app.example -ext SAN=dns:api.fortune-app.example \
        -validity 3650 -keystore $t/fortune-api.p12 -storepass changeit -keypass changeit
    keytool -exportcert -alias api -keystore $t/fortune-api.p12 -storepass changeit -file $t/fortune-api.cer
    keytool -importcert -noprompt -alias api -file $t/fortune-api.cer -keystore $t/fortune-api-trust.p12 -storepass changeit
fi
