/*
 * Finds the book by comparing its lowercased letters and digits with each full name and printed
 * abbreviation (with "psalm" also accepted), and checks the chapter and verse as one- to
 * three-digit numbers. It then runs the bible command once for the whole range, with an empty
 * verse sent as 1-999. Output lines are kept only when their abbreviation, chapter and verse
 * number match the request. Having no line for the chapter and having no verse in range give
 * separate 404 messages. Failure to start the command becomes IllegalStateException.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in's GET /api/bible/passage?book=&amp;chapter=&amp;verse=, handed on to Debian's
 * {@code bible} program (package bible-kjv, King James text). {@code verse} may be empty (the whole
 * chapter), a number, or a range "16-18". Success:
 * <pre>
 * {"reference":"John 3:16-18","book":"John","chapter":3,"verses":[{"verse":16,"text":"For God so loved…"}]}
 * </pre>
 * An unknown book or chapter, or no verses, is 404 {@code {"message": "..."}}. The program guesses
 * at what it is given ("Hezekiah 1" prints Hebrews 1, "John 99" prints John 21, "John 3:99" prints
 * John 3:36), so the book, chapter and verses in its output are checked against the request.
 */
final class BiblePassage {
    /** Full name, then the abbreviation the program prints (e.g. "1Jn3:16 ..."). */
    private static final String[][] BOOKS = {
            {"Genesis", "Ge"}, {"Exodus", "Exo"}, {"Leviticus", "Lev"}, {"Numbers", "Num"}, {"Deuteronomy", "Deu"},
            {"Joshua", "Josh"}, {"Judges", "Jdgs"}, {"Ruth", "Ruth"}, {"1 Samuel", "1Sm"}, {"2 Samuel", "2Sm"},
            {"1 Kings", "1Ki"}, {"2 Kings", "2Ki"}, {"1 Chronicles", "1Chr"}, {"2 Chronicles", "2Chr"}, {"Ezra", "Ezra"},
            {"Nehemiah", "Neh"}, {"Esther", "Est"}, {"Job", "Job"}, {"Psalms", "Psa"}, {"Proverbs", "Prv"},
            {"Ecclesiastes", "Eccl"}, {"Song of Solomon", "SSol"}, {"Isaiah", "Isa"}, {"Jeremiah", "Jer"},
            {"Lamentations", "Lam"}, {"Ezekiel", "Eze"}, {"Daniel", "Dan"}, {"Hosea", "Hos"}, {"Joel", "Joel"},
            {"Amos", "Amos"}, {"Obadiah", "Obad"}, {"Jonah", "Jonah"}, {"Micah", "Mic"}, {"Nahum", "Nahum"},
            {"Habakkuk", "Hab"}, {"Zephaniah", "Zep"}, {"Haggai", "Hag"}, {"Zechariah", "Zec"}, {"Malachi", "Mal"},
            {"Matthew", "Mat"}, {"Mark", "Mark"}, {"Luke", "Luke"}, {"John", "John"}, {"Acts", "Acts"},
            {"Romans", "Rom"}, {"1 Corinthians", "1Cor"}, {"2 Corinthians", "2Cor"}, {"Galatians", "Gal"},
            {"Ephesians", "Eph"}, {"Philippians", "Phi"}, {"Colossians", "Col"}, {"1 Thessalonians", "1Th"},
            {"2 Thessalonians", "2Th"}, {"1 Timothy", "1Tim"}, {"2 Timothy", "2Tim"}, {"Titus", "Titus"},
            {"Philemon", "Phmn"}, {"Hebrews", "Heb"}, {"James", "Jas"}, {"1 Peter", "1Pet"}, {"2 Peter", "2Pet"},
            {"1 John", "1Jn"}, {"2 John", "2Jn"}, {"3 John", "3Jn"}, {"Jude", "Jude"}, {"Revelation", "Rev"}};
    private static final Pattern LINE = Pattern.compile("(\\d?[A-Za-z]+)(\\d+):(\\d+) (.*)");
    private static final ObjectMapper JSON = new ObjectMapper();

    private BiblePassage() {
    }

    static BackendStub.Reply lookup(String book, String chapter, String verse) {
        String[] found = null;
        String wanted = squash(book);
        for (String[] entry : BOOKS) {
            if (!wanted.isEmpty() && (squash(entry[0]).equals(wanted) || squash(entry[1]).equals(wanted)
                    || (entry[0].equals("Psalms") && wanted.equals("psalm")))) found = entry;
        }
        if (found == null) return BackendStub.message(404, "Unknown book: " + book);
        if (!chapter.trim().matches("[1-9]\\d{0,2}")) return BackendStub.message(404, "Unknown chapter: " + chapter);
        int chapterNo = Integer.parseInt(chapter.trim());

        Matcher range = Pattern.compile("([1-9]\\d{0,2})(?:-([1-9]\\d{0,2}))?").matcher(verse.trim());
        if (!verse.isBlank() && !range.matches()) return BackendStub.message(404, "No verses: " + verse);
        int first = verse.isBlank() ? 1 : Integer.parseInt(range.group(1));
        int last = verse.isBlank() ? 999 : range.group(2) == null ? first : Integer.parseInt(range.group(2));
        String reference = found[0] + " " + chapterNo + (verse.isBlank() ? "" : ":" + verse.trim());

        ObjectNode answer = JSON.createObjectNode().put("reference", reference).put("book", found[0]).put("chapter", chapterNo);
        ArrayNode verses = answer.putArray("verses");
        boolean chapterSeen = false;
        for (String line : run(found[0].replace(" ", "") + chapterNo + ":" + first + "-" + last).split("\n")) {
            Matcher m = LINE.matcher(line.trim());
            if (!m.matches() || !m.group(1).equals(found[1]) || Integer.parseInt(m.group(2)) != chapterNo) continue;
            chapterSeen = true;
            int number = Integer.parseInt(m.group(3));
            if (number >= first && number <= last) verses.addObject().put("verse", number).put("text", m.group(4).trim());
        }
        if (!chapterSeen) return BackendStub.message(404, found[0] + " has no chapter " + chapterNo + ".");
        if (verses.isEmpty()) return BackendStub.message(404, "No verses found for " + reference + ".");
        return BackendStub.ok(answer);
    }

    private static String squash(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /** The program's plain output (one verse a line) for one reference. */
    private static String run(String reference) {
        try {
            Process process = new ProcessBuilder("bible", "-f", reference)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectErrorStream(true)
                    .start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor(10, TimeUnit.SECONDS);
            return out;
        } catch (IOException e) {
            throw new IllegalStateException("the bible program (package bible-kjv) could not run: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
