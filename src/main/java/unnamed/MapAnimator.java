package unnamed;

/**
 * The SpriteRenderer of a MapView: flip, position and the end of a play-once animation come from
 * the view.
 */
public final class MapAnimator extends SpriteRenderer {
	private MapView view;

	public MapAnimator(LevelData data, MapView view) {
		super(data);
		this.view = view;
	}

	public final byte getFlip() {
		return view.getFlip();
	}

	public final void onAnimationEnd() {
		view.markFinished();
	}

	public final int getOffsetX() {
		return view.getX();
	}

	public final int getOffsetY() {
		return view.getY();
	}
}
