package it.brinotor.track;

/** One stretch of a track with its totals, as SkiTrack.getDataSource() lists them. */
public class Cell {
	public final MyNaviRunInfo info;
	public final MyDataPack pack;

	public Cell(MyNaviRunInfo info, MyDataPack pack) {
		this.info = info;
		this.pack = pack;
	}
}
