/*
 * Shows the subscription upgrade page, deriving the status banner and every plan card from the
 * "sub" and "sub_expire" fields of the current user JSON. rebuild() recreates all nodes inside the
 * content box. It runs once in the constructor and again whenever the current user or the language
 * changes, through two listeners that dispose() removes. The constructor also asks the session to
 * fetch the user, so the first draw uses the cached user, and any resulting change to currentUser
 * redraws the page. A missing or unparseable expiry counts as expired, and a plan's index in PLANS
 * is its sub code.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * PRO upgrade page: a back bar, the "Worship Light PRO" hero, a subscription-status row, and four plan cards
 * (trial / monthly / 6-month / 12-month) each with a feature checklist and a buy button.
 * The page is rebuilt whenever {@link AuthSession#currentUser} or the language changes.
 */
public final class PlansView implements PageRouter.PageView {

    /**
     * Base monthly price, used for the monthly plan, the discounted multi-month prices and the
     * savings badges.
     */
    private static final int MONTHLY_PRICE = 10;
    /**
     * Each plan's position equals its sub code, which rebuild relies on when it looks up the
     * active plan by index. Worked prices: 6 months is 10*6-5 = 55 and 12 months is 10*12-10 =
     * 110. Buy buttons act only on a URL that is non-null and not "#".
     */
    private static final List<Plan> PLANS = List.of(
            new Plan(0, "30 Days Trial",   0,                         1, "30 days",    null),
            new Plan(1, "PRO Monthly",     MONTHLY_PRICE,             1, "per month",  "https://buy.stripe.com/PAYMENT_LINK_ID"),
            new Plan(2, "PRO 6 Months",    MONTHLY_PRICE * 6 - 5,     6, "6 months",   "#"),
            new Plan(3, "PRO 12 Months",   MONTHLY_PRICE * 12 - 10,   12, "12 months", "#"));

    private final ScrollPane scroll;
    /**
     * Holds the children swapped in by rebuild; its 1120 max width caps the page while the outer
     * box centres it.
     */
    private final VBox       content = FxUtils.createVBox(0, "wl-up");

    /**
     * Both listeners ignore the old and new values and simply redraw the whole page.
     */
    private final ChangeListener<JsonNode> subscriptionListener = (obs, o, n) -> rebuild();
    private final ChangeListener<String>   languageListener     = (obs, o, n) -> rebuild();

    public PlansView() {
        content.setMaxWidth(1120);
        VBox inner = FxUtils.createVBox(0, "wl-home", content, new FooterBar(false));
        inner.setAlignment(Pos.TOP_CENTER);
        inner.setPadding(new Insets(30, 30, 0, 30));

        scroll = FxUtils.createScrollPane(inner);
        scroll.getStyleClass().add("wl-home");

        // The first draw happens before the listeners are attached and uses whatever user is
        // cached at that moment.
        rebuild();

        AuthSession.getInstance().currentUser.addListener(subscriptionListener);
        Translations.languageProperty().addListener(languageListener);

        // If this refresh replaces currentUser, subscriptionListener triggers a second rebuild
        // with the fresh data.
        AuthSession.getInstance().fetchMe();
    }

    /**
     * Picks the English ordinal suffix with the teens as exceptions: 1 gives "1st", 11 gives
     * "11th", 22 gives "22nd", 13 gives "13th". The month name is always full UK English, whatever
     * the app language is.
     */
    public static String formatDate(LocalDate date) {
        int day = date.getDayOfMonth();
        String suffix = (day % 10 == 1 && day != 11) ? "st"
                      : (day % 10 == 2 && day != 12) ? "nd"
                      : (day % 10 == 3 && day != 13) ? "rd" : "th";
        return day + suffix + " " + date.getMonth().getDisplayName(TextStyle.FULL, java.util.Locale.UK) + " " + date.getYear();
    }

    private int currentSub() {
        // The "sub" value is read as a number and truncated to int; a missing value gives 0, which
        // is the trial's code.
        return (int) JsonUtils.getDoubleOr(AuthSession.getInstance().currentUser.get(), "sub", 0);
    }

    private OffsetDateTime getSubExpiry() {
        String raw = JsonUtils.getText(AuthSession.getInstance().currentUser.get(), "sub_expire");
        // An empty value means there is no expiry, which the callers treat as having no active
        // subscription.
        if (raw.isEmpty()) return null;
        // Three shapes are tried in order: an ISO timestamp with an offset, then a local date-time
        // (a space separator is accepted), then only the first ten characters as a date.
        try {
            return OffsetDateTime.parse(raw);
        } catch (Exception ignored) {
        }
        try {
            // A timestamp without an offset is read in the machine's default zone.
            return LocalDateTime.parse(raw.replace(' ', 'T'))           // naive local time
                    .atZone(ZoneId.systemDefault())
                    .toOffsetDateTime();
        } catch (Exception ignored) {
        }
        try {
            // substring throws for values shorter than ten characters; the catch below then
            // returns null, so such values count as no expiry.
            LocalDate datePart = LocalDate.parse(raw.substring(0, 10)); // bare date → expires at local midnight
            return datePart.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Whether the subscription has passed its expiry timestamp (or has no parseable expiry at all). */
    private boolean isExpired() {
        OffsetDateTime expiry = getSubExpiry();
        // A null expiry counts as expired, so isCurrent is false for every plan when sub_expire is
        // absent or unreadable.
        return expiry == null || expiry.toInstant().toEpochMilli() < System.currentTimeMillis();
    }

    /** Whole days remaining until expiry, or {@code 0} when expired or no expiry is set. */
    private long daysLeft() {
        OffsetDateTime expiry = getSubExpiry();
        if (expiry == null || isExpired()) return 0;
        // Rounds partial days up: 1.2 days remaining shows as 2, and any positive remainder shows
        // as at least 1.
        return (long) Math.ceil((expiry.toInstant().toEpochMilli() - System.currentTimeMillis()) / 86_400_000.0);
    }

    private boolean isCurrent(Plan plan) {
        // A plan is current only when its code matches the user's sub and the expiry is still in
        // the future.
        return plan.sub() == currentSub() && !isExpired();
    }

    private int savings(Plan plan) {
        // The trial always saves 0; 12 months saves 10*12 - 110 = 10 and 6 months saves 60 - 55 =
        // 5.
        return plan.sub() == 0 ? 0 : MONTHLY_PRICE * plan.months() - plan.price();
    }

    /** Renders a per-month price, trimming trailing zeros and a dangling decimal point. */
    private String formatMonthlyPrice(Plan plan) {
        // Locale.ROOT keeps the decimal separator a dot, so the trimming patterns work. For
        // example, 55/6 gives "9.17", which is kept, and a whole 10.00 becomes "10." and then
        // "10".
        String value = String.format(java.util.Locale.ROOT, "%.2f", (double) plan.price() / plan.months());
        return value.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Every call builds fresh nodes and swaps them in with setAll, so no state carries over from
     * the previous build.
     */
    private void rebuild() {
        Button backButton = FxUtils.createButton("Back to dashboard",
                Icon.create(16, 2.2, "M15 18l-6-6 6-6"), "wl-up-back");
        backButton.setOnAction(e -> PageRouter.getInstance().navigate("/"));
        HBox top = FxUtils.createHBox(16, "wl-up-top", backButton, FxUtils.createSpacer(), FxUtils.createLogo(30));
        VBox.setMargin(top, new Insets(0, 0, 40, 0));

        Label eyebrow = FxUtils.createBoundLabel("Worship Light PRO", "wl-up-eyebrow");
        Label heading = FxUtils.wrapLabel(FxUtils.createBoundLabel("Everything your church needs on screen", "wl-up-h1"));
        heading.setAlignment(Pos.CENTER);
        Label intro = FxUtils.wrapLabel(FxUtils.createBoundLabel(
                "Present songs, scripture, PDFs and PowerPoints across multiple screens. Pick the plan that suits your church.",
                "wl-up-p"));
        heading.setTextAlignment(TextAlignment.CENTER);
        intro.setTextAlignment(TextAlignment.CENTER);
        VBox hero = FxUtils.createVBox(12, "wl-up-hero", eyebrow, heading, intro);
        hero.setAlignment(Pos.CENTER);
        hero.setMaxWidth(640);
        VBox.setMargin(hero, new Insets(0, 0, 28, 0));

        OffsetDateTime expiry = getSubExpiry();
        String title;
        String body;
        // Three cases are handled: no expiry at all, an expiry that has passed, or an active
        // subscription.
        if (expiry == null) {
            title = Translations.translate("You don't have an active subscription.");
            body  = Translations.translate("Choose a plan below to get started.");
        } else if (isExpired()) {
            title = Translations.translate("Your subscription expired on " + formatDate(expiry.toLocalDate()) + ".");
            body  = Translations.translate("Renew below to keep using Worship Light.");
        } else {
            // currentSub() is used directly as an index into PLANS; a code outside 0..3 falls back
            // to the generic "Your plan".
            Plan active = currentSub() >= 0 && currentSub() < PLANS.size() ? PLANS.get(currentSub()) : null;
            title = Translations.translate((active != null ? active.name() : "Your plan") + " is active.");
            body  = Translations.translate("Expires on " + formatDate(expiry.toLocalDate()) + " · "
                    + daysLeft() + " " + (daysLeft() == 1 ? "day" : "days") + " left");
        }
        Region statusDot = FxUtils.addStyleClasses(new Region(), "wl-up-status-dot");
        VBox statusCopy = FxUtils.createVBox(2, null,
                FxUtils.wrapLabel(FxUtils.createLabel(title, "wl-up-status-strong")),
                FxUtils.wrapLabel(FxUtils.createLabel(body, "wl-up-status-span")));
        HBox status = FxUtils.createHBox(12, "wl-up-status", statusDot, FxUtils.growHorizontally(statusCopy));
        // "is-expired" also applies when there is no expiry at all, because isExpired treats null
        // as expired.
        FxUtils.toggleStyleClass(status, isExpired() ? "is-expired" : "is-active", true);
        status.setMaxWidth(640);
        VBox.setMargin(status, new Insets(0, 0, 36, 0));

        GridPane grid = new GridPane();
        grid.setHgap(16);
        // Four fixed 25% columns, one for each plan; the card at list index i goes in column i.
        for (int i = 0; i < 4; i++) {
            ColumnConstraints column = new ColumnConstraints();
            column.setPercentWidth(25);
            grid.getColumnConstraints().add(column);
        }
        for (int i = 0; i < PLANS.size(); i++) {
            grid.add(buildPlanCard(PLANS.get(i)), i, 0);
        }
        VBox.setMargin(grid, new Insets(0, 0, 28, 0));

        Hyperlink contactLink = FxUtils.addStyleClasses(new Hyperlink("admin@app.example"), "wl-link");
        contactLink.setOnAction(e -> EvroDexApp.openUrl("mailto:admin@app.example"));
        HBox help = FxUtils.createHBox(4, null,
                FxUtils.createBoundLabel("Questions about billing? Email", "wl-up-help"),
                contactLink);
        help.setAlignment(Pos.CENTER);

        VBox heroBlock = FxUtils.createVBox(0, null, hero, status);
        heroBlock.setAlignment(Pos.TOP_CENTER);
        content.getChildren().setAll(top, heroBlock, grid, help);
    }

    private Node yesIcon() {
        return FxUtils.createStackPane("wl-up-yes", Icon.check(16, 2.6));
    }

    private Node noIcon() {
        return FxUtils.createStackPane("wl-up-no", Icon.close(14));
    }

    private VBox buildPlanCard(Plan plan) {
        Label name = FxUtils.createBoundLabel(plan.name(), "wl-up-plan-h2");
        HBox header = FxUtils.createHBox(8, "wl-up-plan-head", name, FxUtils.createSpacer());
        // The current-plan badge takes precedence over the savings badge, and the trial never gets
        // a savings badge because its savings are 0.
        if (isCurrent(plan)) {
            header.getChildren().add(FxUtils.createBoundLabel("Current plan", "wl-up-badge", "is-current"));
        } else if (savings(plan) > 0) {
            // Shows "Save $5" on the 6-month card and "Save $10" on the 12-month card.
            header.getChildren().add(FxUtils.createLabel(Translations.translate("Save $" + savings(plan)), "wl-up-badge"));
        }
        header.setMinHeight(24);
        VBox.setMargin(header, new Insets(0, 0, 16, 0));

        HBox price = FxUtils.createHBox(8, "wl-up-price");
        price.setAlignment(Pos.BASELINE_LEFT);
        if (plan.sub() == 0) {
            price.getChildren().add(FxUtils.createBoundLabel("Free", "wl-up-amount"));
        } else {
            HBox dollarGroup = FxUtils.createHBox(1, null,
                    FxUtils.createLabel("$", "wl-up-amount-small"),
                    FxUtils.createLabel(String.valueOf(plan.price()), "wl-up-amount"));
            dollarGroup.setAlignment(Pos.TOP_LEFT);
            price.getChildren().add(dollarGroup);
        }
        price.getChildren().add(FxUtils.createBoundLabel(plan.period(), "wl-up-period"));
        VBox.setMargin(price, new Insets(0, 0, 6, 0));

        Label note;
        // Paid plans longer than a month show their per-month price, for example "$9.17 a month,
        // billed once" for the 6-month plan.
        if (plan.sub() != 0 && plan.months() > 1) {
            note = FxUtils.createLabel(Translations.translate("$" + formatMonthlyPrice(plan) + " a month, billed once"), "wl-up-note");
        } else if (plan.sub() == 0) {
            note = FxUtils.createBoundLabel("Core features to try Worship Light", "wl-up-note");
        } else {
            note = FxUtils.createBoundLabel("All PRO features, billed monthly", "wl-up-note");
        }
        FxUtils.wrapLabel(note);
        VBox.setMargin(note, new Insets(0, 0, 18, 0));

        VBox list = FxUtils.createVBox(0, "wl-up-plan-list");
        if (plan.sub() == 0) {
            list.getChildren().addAll(
                    featureRow(true,  "Songs, Bible and backgrounds"),
                    featureRow(true,  "Logo, scroll and text slides"),
                    featureRow(false, "PDF and PowerPoint"),
                    featureRow(false, "Multiple screens"));
        } else {
            list.getChildren().addAll(
                    featureRow(true, "Everything in the trial"),
                    featureRow(true, "PDF and PowerPoint"),
                    featureRow(true, "Multiple screens"),
                    featureRow(true, "Premium support"));
        }
        // The list takes the spare height, so that when the grid stretches the cards, whose max
        // height is unbounded, the buttons line up at the bottom.
        VBox.setVgrow(list, Priority.ALWAYS);
        VBox.setMargin(list, new Insets(0, 0, 20, 0));

        Button button;
        if (isCurrent(plan)) {
            button = FxUtils.createButton("Current plan", null, "wl-up-cta", "is-disabled");
        } else if (plan.sub() == 0) {
            // The trial button never gets an action. It reads "Trial used" when the user's code is
            // 0 (which includes a missing sub) and the trial is not current, and "Included"
            // otherwise.
            button = FxUtils.createButton(currentSub() == 0 ? "Trial used" : "Included", null, "wl-up-cta", "is-disabled");
        } else {
            // "Renew" appears only when an expiry exists, it has passed, and this plan is the one
            // last held; in every other case the label is "Upgrade".
            boolean renewing = getSubExpiry() != null && isExpired() && plan.sub() == currentSub();
            button = FxUtils.createButton(renewing ? "Renew" : "Upgrade", null, "wl-up-cta", "is-buy");
            // A null or "#" URL makes the click do nothing.
            button.setOnAction(e -> {if (plan.url() != null && !plan.url().equals("#")) EvroDexApp.openUrl(plan.url());});
        }
        button.setMaxWidth(Double.MAX_VALUE);

        VBox card = FxUtils.createVBox(0, "wl-up-plan", header, price, note, list, button);
        if (isCurrent(plan)) card.getStyleClass().add("is-current");
        if (plan.sub() == 0) card.getStyleClass().add("is-trial");
        card.setMaxHeight(Double.MAX_VALUE);
        return card;
    }

    private HBox featureRow(boolean included, String text) {
        // Excluded features get a cross icon instead of a check, plus the extra "is-off" styling.
        HBox row = FxUtils.createHBox(9, included ? "wl-up-li" : "wl-up-li is-off",
                included ? yesIcon() : noIcon(),
                FxUtils.wrapLabel(FxUtils.createBoundLabel(text, "wl-up-li-text")));
        row.setPadding(new Insets(5, 0, 5, 0));
        return row;
    }

    @Override
    public Parent createView() {
        return scroll;
    }

    @Override
    public void dispose() {
        // Removes the same listener instances that the constructor attached.
        AuthSession.getInstance().currentUser.removeListener(subscriptionListener);
        Translations.languageProperty().removeListener(languageListener);
    }

    /**
     * sub is both the user's "sub" code and the index in PLANS; price is whole dollars per billing
     * period; months drives the per-month price and the savings.
     */
    record Plan(int sub, String name, int price, int months, String period, String url) {}
}
