#!/usr/bin/env bash
# Android build glue, run by the pom before compiling: copies the androidx AARs, unzips their classes
# onto the class paths and links the resources with aapt into what Robolectric loads.
set -e
cd "$(dirname "$0")"
T=$PWD/target
# group:artifact[,artifact...]:version[:type], AAR unless a type is given
MAIN="androidx.activity:activity,activity-compose,activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1 androidx.annotation:annotation-jvm:1.8.1:jar
androidx.arch.core:core-runtime:2.2.0 androidx.arch.core:core-common:2.2.0:jar androidx.autofill:autofill:1.0.0
androidx.compose.animation:animation-android,animation-core-android:1.7.6
androidx.compose.foundation:foundation-android,foundation-layout-android:1.7.6
androidx.compose.material:material-icons-core-android,material-ripple-android:1.7.6
androidx.compose.material3:material3-android:1.3.1 androidx.compose.runtime:runtime-android,runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android:1.7.6
androidx.core:core,core-ktx:1.13.1 androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0
androidx.graphics:graphics-path:1.0.1 androidx.interpolator:interpolator:1.0.0 androidx.collection:collection-jvm:1.4.4:jar
androidx.lifecycle:lifecycle-livedata-core,lifecycle-process,lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-runtime-ktx-android,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate:2.8.7
androidx.lifecycle:lifecycle-common-jvm,lifecycle-common-java8:2.8.7:jar androidx.profileinstaller:profileinstaller:1.3.1
androidx.savedstate:savedstate,savedstate-ktx:1.2.1 androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.concurrent:concurrent-futures:1.1.0:jar
com.google.guava:listenablefuture:1.0:jar"
TEST="androidx.compose.ui:ui-test-android,ui-test-junit4-android:1.7.6 androidx.test:annotation:1.0.1 androidx.test:core:1.5.0
androidx.test:monitor:1.8.0 androidx.test:runner:1.5.0 androidx.test.espresso:espresso-core:3.5.0
androidx.test.espresso:espresso-idling-resource:3.7.0 androidx.test.ext:junit:1.1.5 androidx.test.services:storage:1.4.2
org.hamcrest:hamcrest-library,hamcrest-integration:1.3:jar com.squareup:javawriter:2.1.1:jar
com.google.code.findbugs:jsr305:2.0.2:jar"

# Copies one list without its clashing transitive ranges (once), then unzips the classes into $2.
unpack() {
  if [ ! -d "$T/$1" ]; then
    mkdir -p "$T"
    { echo "<project><modelVersion>4.0.0</modelVersion><groupId>piprint</groupId><artifactId>$1</artifactId><version>1</version><dependencies>"
      for d in $3; do
        IFS=: read -r g artifacts v type <<<"$d"
        for a in ${artifacts//,/ }; do
          echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        done
      done
      echo "</dependencies></project>"; } > "$T/$1.xml"
    mvn -q -B -f "$T/$1.xml" dependency:copy-dependencies -DoutputDirectory="$T/$1"
  fi
  for f in "$T/$1"/*; do
    if [[ $f == *.aar ]]; then
      aar=$T/aar-$1/$(basename "$f" .aar)
      mkdir -p "$aar" && unzip -qo "$f" -d "$aar"
      for j in "$aar"/classes.jar "$aar"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2"; done
    else
      unzip -qo "$f" -d "$2"
    fi
  done
}
unpack main "$T/classes" "$MAIN"
unpack test "$T/test-classes" "$TEST"

# aapt (v1, API 29) reads neither `<id name=…/>` nor android:lStar, and android:dataExtractionRules is API 31.
res=() packages=()
for aar in "$T"/aar-main/*/; do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  [ -d "$aar/res" ] || continue
  find "$aar/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' \
    -e 's/<attr name="android:lStar"/<attr format="float" name="android_lStar"/' -e 's/android:lStar/android_lStar/g' {} +
  res+=(-S "$aar/res")
done
sed '/dataExtractionRules/d' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
rm -rf "$T/r" && mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" -J "$T/r" -F "$T/resources.ap_" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its committed R.java (res/values/public.xml holds its ids); the libraries' R classes are compiled here.
rm -rf "$T/r/com/example/piprint"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.piprint\n' \
  "$T/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
