/*
 * Stores the lower-third title, its style and the saved title list as JSON text under fixed
 * LocalStorage keys, and announces each change on the ChannelBus. Title and TitleStyle map between
 * fields and JSON with the same key names in both directions, so what toJson writes, fromJson
 * reads back. The setters write the setting first and then publish, so listeners reading the store
 * see the new value. TitleApi wraps the REST calls for titles and style, and loadStyle caches a
 * single fetch whose result is also copied into the local setting.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

public final class TitleStore {
   private TitleStore() {
   }

   public static final String TITLES_KEY = "wlTitles";
   public static final String ACTIVE_TITLE_KEY = "wlActiveTitle";
   public static final String TITLE_STYLE_KEY = "wlTitleStyle";

   /**
    * A null or JSON-null value removes the key instead of storing the text "null", so later reads
    * find nothing stored.
    */
   private static void putSetting(String key, JsonNode value) {
      if (value == null || value.isNull()) {
         LocalStorage.getInstance().remove(key);
      } else {
         LocalStorage.getInstance().put(key, JsonUtils.toJson(value));
      }
   }

   /**
    * Non-finite or non-positive durations fall back to the default 0.6; other values are clamped
    * to the range from MIN_DURATION to MAX_DURATION, e.g. 5 gives 3, 0.1 gives 0.3 and NaN gives
    * 0.6.
    */
   public static double clampDuration(TitleStyle st) {
      double d = st.durationSeconds;
      if (!Double.isFinite(d) || d <= 0) return TitleStyle.defaults().durationSeconds;
      return Math.min(Math.max(d, MIN_DURATION), MAX_DURATION);
   }
   public static final double MIN_DURATION = 0.3;
   public static final double MAX_DURATION = 3;

   public static final class Title {
      public long titleId;
      public String topic = "";
      public String body = "";
      public long timestamp;
      public Long until;

      /**
       * Returns null for a missing or non-object node; the JSON keys "id" and "t" fill titleId and
       * timestamp, and absent numbers read as 0.
       */
      public static Title fromJson(JsonNode node) {
         if (JsonUtils.isMissing(node) || !node.isObject()) return null;
         Title t = new Title();
         t.titleId = node.path("id").asLong();
         t.topic = JsonUtils.getText(node, "topic");
         t.body = JsonUtils.getText(node, "body");
         t.timestamp = node.path("t").asLong();
         // until stays null when the key is absent, which isLive treats as having no expiry.
         t.until = JsonUtils.hasValue(node, "until") ? node.get("until").asLong() : null;
         return t;
      }

      public Title copy() {
         Title c = new Title();
         c.titleId = titleId;
         c.topic = topic;
         c.body = body;
         c.timestamp = timestamp;
         c.until = until;
         return c;
      }

      public ObjectNode toJson() {
         ObjectNode n = JsonUtils.objectOf(
            "id", titleId,
            "topic", topic,
            "body", body,
            "t", timestamp);
         if (until != null) n.put("until", until);
         return n;
      }
   }

   /**
    * An until of null or 0 means the title never expires; otherwise it is live only while until is
    * later than now, so with until 1000 a now of 999 is live and 1000 is not.
    */
   public static boolean isLive(Title active, long now) {
      return active != null && (active.until == null || active.until == 0 || active.until > now);
   }

   public static boolean isLiveNow(Title active) {
      return isLive(active, System.currentTimeMillis());
   }

   public static final class TitleStyle {
      public String template = "classic";
      public String position = "bottom-left";
      public String animation = "slide-left";
      public double topicSize = 56;
      public double bodySize = 36;
      public String topicFont = "Roboto";
      public String bodyFont = "Roboto";
      public String topicColor = "#ffffff";
      public String bodyColor = "#e6e6f0";
      public String background = "#101018";
      public double backgroundOpacity = 82;
      public String accentColor = "#9b8afb";
      public double autoHideSeconds = 0;
      public double durationSeconds = 0.6;

      public static TitleStyle defaults() {
         return new TitleStyle();
      }

      public static TitleStyle fromJson(JsonNode json) {
         return defaults().parseJson(json);
      }

      /**
       * Starts from a copy of this style and overrides only the keys present, so a partial object
       * keeps the current values for everything else and a non-object input returns an unchanged
       * copy.
       */
      public TitleStyle parseJson(JsonNode json) {
         TitleStyle st = copy();
         if (json == null || !json.isObject()) return st;
         if (json.has("template")) st.template = json.get("template").asText();
         if (json.has("position")) st.position = json.get("position").asText();
         if (json.has("animation")) st.animation = json.get("animation").asText();
         // asDouble falls back to the current size when the node can't be read as a number.
         if (json.has("topicSize")) st.topicSize = json.get("topicSize").asDouble(st.topicSize);
         if (json.has("bodySize")) st.bodySize = json.get("bodySize").asDouble(st.bodySize);
         if (json.has("topicFont")) st.topicFont = json.get("topicFont").asText();
         if (json.has("bodyFont")) st.bodyFont = json.get("bodyFont").asText();
         if (json.has("topicColor")) st.topicColor = json.get("topicColor").asText();
         if (json.has("bodyColor")) st.bodyColor = json.get("bodyColor").asText();
         if (json.has("background")) st.background = json.get("background").asText();
         if (json.has("backgroundOpacity")) st.backgroundOpacity = json.get("backgroundOpacity").asDouble(st.backgroundOpacity);
         // The JSON keys accent, autoHide and duration differ from the field names; toJson uses
         // the same keys, so both sides must change together.
         if (json.has("accent")) st.accentColor = json.get("accent").asText();
         if (json.has("autoHide")) st.autoHideSeconds = json.get("autoHide").asDouble(st.autoHideSeconds);
         if (json.has("duration")) st.durationSeconds = json.get("duration").asDouble(st.durationSeconds);
         return st;
      }

      public TitleStyle copy() {
         TitleStyle c = new TitleStyle();
         c.template = template;
         c.position = position;
         c.animation = animation;
         c.topicSize = topicSize;
         c.bodySize = bodySize;
         c.topicFont = topicFont;
         c.bodyFont = bodyFont;
         c.topicColor = topicColor;
         c.bodyColor = bodyColor;
         c.background = background;
         c.backgroundOpacity = backgroundOpacity;
         c.accentColor = accentColor;
         c.autoHideSeconds = autoHideSeconds;
         c.durationSeconds = durationSeconds;
         return c;
      }

      public ObjectNode toJson() {
         return JsonUtils.objectOf(
            "template", template,
            "position", position,
            "animation", animation,
            "topicSize", topicSize,
            "bodySize", bodySize,
            "topicFont", topicFont,
            "bodyFont", bodyFont,
            "topicColor", topicColor,
            "bodyColor", bodyColor,
            "background", background,
            "backgroundOpacity", backgroundOpacity,
            "accent", accentColor,
            "autoHide", autoHideSeconds,
            "duration", durationSeconds);
      }

      /**
       * Equality and hashing compare the JSON form, so two styles are equal exactly when all
       * fourteen serialized values match.
       */
      @Override
      public boolean equals(Object o) {
         return o instanceof TitleStyle st && st.toJson().equals(toJson());
      }

      @Override
      public int hashCode() {
         return toJson().hashCode();
      }
   }

   public static ArrayNode toJsonArray(List<Title> list) {
      ArrayNode arr = JsonUtils.MAPPER.createArrayNode();
      list.forEach(t -> arr.add(t.toJson()));
      return arr;
   }

   /**
    * Entries that aren't objects, or whose topic and body are both empty, are dropped; a stored
    * value that isn't an array yields an empty list.
    */
   public static List<Title> loadTitles() {
      JsonNode json = JsonUtils.storedJson(TITLES_KEY);
      List<Title> out = new ArrayList<>();
      if (json.isArray()) {
         json.forEach(e -> {
            Title t = Title.fromJson(e);
            if (t != null && (!t.topic.isEmpty() || !t.body.isEmpty())) out.add(t);
         });
      }
      return out;
   }

   public static void clearTitles() {
      putSetting(TITLES_KEY, null);
   }

   public static Title getActiveTitle() {
      return Title.fromJson(JsonUtils.storedJson(ACTIVE_TITLE_KEY));
   }

   /**
    * A null title removes the stored key and publishes null.
    */
   public static void setActiveTitle(Title title) {
      putSetting(ACTIVE_TITLE_KEY, title == null ? null : title.toJson());
      ChannelBus.publish("evrodex:title", title);
   }

   /**
    * A stored value that isn't an object gives the default style; hasTitleStyle tells a stored
    * style apart from these defaults.
    */
   public static TitleStyle getTitleStyle() {
      JsonNode json = JsonUtils.storedJson(TITLE_STYLE_KEY);
      return TitleStyle.fromJson(json.isObject() ? json : null);
   }

   public static boolean hasTitleStyle() {
      return JsonUtils.storedJson(TITLE_STYLE_KEY).isObject();
   }

   public static void setTitleStyle(TitleStyle style) {
      putSetting(TITLE_STYLE_KEY, style.toJson());
      ChannelBus.publish("evrodex:titleStyle", style);
   }

   /**
    * value is the text kept in the style's template, position or animation field; the lists
    * include the default values classic, bottom-left and slide-left.
    */
   public record Option(String value, String label, String hint) {
   }

   public static final List<Option> TEMPLATES = List.of(
      new Option("classic", "Classic", "Dark box with an accent bar"),
      new Option("ribbon", "Ribbon", "News-style: topic on the accent colour"),
      new Option("minimal", "Minimal", "No box: text with an accent underline"),
      new Option("card", "Card", "Rounded glass card with an accent top"),
      new Option("glow", "Glow", "Soft gradient pill with an accent glow"),
      new Option("split", "Split", "Topic and text side by side in one band"),
      new Option("badge", "Badge", "Rounded capsule with the topic's initial in a circle"),
      new Option("elegant", "Elegant", "Fine accent lines above and below"));

   public static final List<Option> POSITIONS = List.of(
      new Option("bottom-left", "Bottom left", ""),
      new Option("bottom-center", "Bottom centre", ""),
      new Option("bottom-right", "Bottom right", ""),
      new Option("top-left", "Top left", ""),
      new Option("top-right", "Top right", ""),
      new Option("center", "Centre", ""));

   public static final List<Option> ANIMATIONS = List.of(
      new Option("slide-left", "Slide in from left", ""),
      new Option("slide-right", "Slide in from right", ""),
      new Option("slide-up", "Slide up", ""),
      new Option("wipe", "Wipe in", ""),
      new Option("fade", "Fade in", ""),
      new Option("zoom", "Zoom in", ""));

   public static final class TitleApi {
      private TitleApi() {
      }

      public static ApiClient.ApiCall getTitles() {
         return ApiClient.get("/api/titles");
      }

      public static ApiClient.ApiCall createTitle(String topic, String body) {
         return ApiClient.post("/api/titles", JsonUtils.objectOf("topic", topic, "body", body));
      }

      public static ApiClient.ApiCall updateTitle(long id, String topic, String body) {
         return ApiClient.put("/api/titles/" + id, JsonUtils.objectOf("topic", topic, "body", body));
      }

      public static ApiClient.ApiCall deleteTitle(long id) {
         return ApiClient.delete("/api/titles/" + id);
      }

      /**
       * Only a non-empty object response is applied, and on the JavaFX thread, where setTitleStyle
       * both stores it and publishes it.
       */
      public static ApiClient.ApiCall fetchStyle() {
         ApiClient.ApiCall call = ApiClient.get("/api/titles/style");
         call.future().thenAccept(body -> {
            if (body != null && body.isObject() && body.size() > 0)
               Platform.runLater(() -> TitleStore.setTitleStyle(TitleStyle.fromJson(body)));
         });
         return call;
      }

      private static CompletableFuture<JsonNode> cachedStyle;

      /**
       * Synchronized so that concurrent first calls start one fetch; every later call returns the
       * same future, which holds an empty object if the request failed.
       */
      public static synchronized CompletableFuture<JsonNode> loadStyle() {
         if (cachedStyle == null) cachedStyle = fetchStyle().future().exceptionally(err -> JsonUtils.newObject());
         return cachedStyle;
      }

      public static ApiClient.ApiCall saveStyle(TitleStyle style) {
         return ApiClient.put("/api/titles/style", style.toJson());
      }
   }
}
