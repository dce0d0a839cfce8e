/*
 * Pairs one FileDb flag mask with whether to set or clear it; FileDb.setFlag reads both
 * package-visible fields directly.
 */
package net.zenlavio.db;

public class FlagValue {
	int flag=-1;
	boolean flagValue=false;

	public FlagValue(int flag, boolean flagValue) {
		super();
		this.flag = flag;
		this.flagValue = flagValue;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public boolean isFlagValue() {
		return flagValue;
	}
	public void setFlagValue(boolean flagValue) {
		this.flagValue = flagValue;
	}

}
