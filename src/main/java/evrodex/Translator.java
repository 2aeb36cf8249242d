/*
 * Translates text between two language codes over HTTP, either through a configured server or,
 * when none is configured, through a public translation service. checkAvailable reports
 * "available" or "unavailable" as a future, and any error in the server check counts as available.
 * open builds a translator without network access, and translate sends one request per text,
 * failing its future on an HTTP error or an empty result.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

public final class Translator {
   private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .build();

   private final String sourceLang;
   private final String targetLang;

   private Translator(String source, String target) {
      this.sourceLang = source;
      this.targetLang = target;
   }

   public static CompletableFuture<String> checkAvailable(String source, String target) {
      if (source.equals(target)) return CompletableFuture.completedFuture("unavailable");
      String url = AppConfig.getTranslateUrl();
      if (url == null) {
         // Without a configured server the public fallback service is assumed to cover the pair.
         return CompletableFuture.completedFuture("available");
      }
      // Trailing slashes are stripped so that the path joins with a single slash.
      HttpRequest req = HttpRequest.newBuilder(URI.create(url.replaceAll("/+$", "") + "/languages"))
         .timeout(Duration.ofSeconds(10))
         .build();
      return HTTP_CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString())
         .thenApply(resp -> {
            JsonNode list = JsonUtils.parseJson(resp.body());
            if (!list.isArray()) return "available";
            // Only the entry whose code equals the source is checked; a source not listed gives
            // unavailable, and an entry without a targets array gives available.
            for (JsonNode lang : list) {
               if (!source.equals(JsonUtils.getText(lang, "code"))) continue;
               JsonNode targets = lang.get("targets");
               if (targets == null || !targets.isArray()) return "available";
               for (JsonNode t : targets) {
                  if (target.equals(t.asText())) return "available";
               }
               return "unavailable";
            }
            return "unavailable";
         })
         .exceptionally(err -> "available");
   }

   public static CompletableFuture<Translator> open(String source, String target) {
      return CompletableFuture.completedFuture(new Translator(source, target));
   }

   public CompletableFuture<String> translate(String text) {
      String url = AppConfig.getTranslateUrl();
      HttpRequest request;
      if (url != null) {
         String payload = JsonUtils.toJson(JsonUtils.objectOf(
            "q", text,
            "source", sourceLang,
            "target", targetLang,
            "format", "text",
            "api_key", AppConfig.getTranslateKey() == null ? "" : AppConfig.getTranslateKey()));
         request = HttpRequest.newBuilder(URI.create(url.replaceAll("/+$", "") + "/translate"))
            .timeout(Duration.ofSeconds(20))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload))
            .build();
      } else {
         String pair = sourceLang + "|" + targetLang;
         String query = URLEncoder.encode(text, StandardCharsets.UTF_8);
         String requestUrl = "https://api.mymemory.translated.net/get?q=" + query + "&langpair=" + pair;
         // URI.create rejects a raw '|', so it is %-encoded.
         request = HttpRequest.newBuilder(URI.create(requestUrl.replace("|", "%7C")))
            .timeout(Duration.ofSeconds(20))
            .build();
      }

      return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
         .thenApply(resp -> {
            JsonNode json = JsonUtils.parseJson(resp.body());
            // A status of 300 or above throws, which completes the returned future exceptionally.
            if (resp.statusCode() >= 300) {
               throw new RuntimeException("translation failed: HTTP " + resp.statusCode());
            }
            // The configured server returns translatedText at the top level, while the public
            // service nests it under responseData.
            String tr = url != null
               ? JsonUtils.getText(json, "translatedText")
               : JsonUtils.getText(json.path("responseData"), "translatedText");
            if (tr.isEmpty()) throw new RuntimeException("translation failed");
            return tr;
         });
   }

   public void close() {
   }
}
