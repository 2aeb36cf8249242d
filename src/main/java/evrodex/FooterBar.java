package evrodex;

import java.time.Year;

import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;

public final class FooterBar extends HBox
{
	public static final double BAR_HEIGHT = 34;

	public FooterBar(boolean compact)
	{
		getStyleClass().add("footer");
		// A wide bar gets large padding and a free height; a compact bar has equal min, pref and
		// max heights, so the parent layout can neither stretch nor shrink it.
		if (!compact) setStyle("-fx-padding: 24 48 24 48;");
		else
		{
			setMinHeight(BAR_HEIGHT);
			setPrefHeight(BAR_HEIGHT);
			setMaxHeight(BAR_HEIGHT);
		}
		setAlignment(compact ? Pos.CENTER_RIGHT : Pos.CENTER_RIGHT);
		Hyperlink brand = FxUtils.addStyleClasses(new Hyperlink("Example Presenter"), "wl-link");
		brand.setOnAction(e -> EvroDexApp.openUrl("https://presenter.example"));
		getChildren().addAll(
			FxUtils.createLabel("© " + Year.now().getValue() + " ", "copyright"),
			brand,
			FxUtils.createBoundLabel(" for a better church presentation.", "copyright"));
		setSpacing(0);
	}
}
