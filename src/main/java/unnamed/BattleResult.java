package unnamed;

/**
 * Handed to a battle through Session.result. FightCanvas sets finished when the battle ends
 * (SaveData.battleOutcome then holds 0 won, 1 lost, 2 escaped); the script that started it waits
 * for it.
 */
public final class BattleResult {
	public boolean finished;

	public final void start(Screen screen) {
		this.finished = false;
	}

	public final void step() {
	}

	public final boolean isRunning() {
		return !this.finished;
	}

	public final void run(Entity entity) {
		this.finished = false;
	}
}
