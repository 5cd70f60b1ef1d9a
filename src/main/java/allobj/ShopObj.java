/*
 * Holds one shop record returned by the backend as fourteen String fields, each set by the
 * constructor and exposed through a getter and setter pair with no conversion or checks.
 */
package allobj;

//后台数据返回的商铺对象
public class ShopObj {
	
	/**
	 * All values stay as the raw strings received, so counts, scores and totals must be parsed by
	 * whoever reads them.
	 */
	private String id,uid,nm,dsp,assort,imgs,lbs,addr,tonum,tscore,total,dt,mobile,lgicon;

	/**
	 * All fourteen parameters are Strings taken by position, so a call with arguments out of order
	 * compiles but fills the wrong fields; match this exact sequence.
	 */
	public ShopObj(String id, String uid, String nm,
			String dsp, String assort, String imgs, String lbs,
			String addr, String tonum, String tscore, String total,
			String dt, String mobile, String lgicon) {
		this.id = id;
		this.uid = uid;
		this.nm = nm;
		this.dsp = dsp;
		this.assort = assort;
		this.imgs = imgs;
		this.lbs = lbs;
		this.addr = addr;
		this.tonum = tonum;
		this.tscore = tscore;
		this.total = total;
		this.dt = dt;
		this.mobile = mobile;
		this.lgicon = lgicon;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getNm() {
		return nm;
	}
	public void setNm(String nm) {
		this.nm = nm;
	}
	public String getDsp() {
		return dsp;
	}
	public void setDsp(String dsp) {
		this.dsp = dsp;
	}
	public String getAssort() {
		return assort;
	}
	public void setAssort(String assort) {
		this.assort = assort;
	}
	public String getImgs() {
		return imgs;
	}
	public void setImgs(String imgs) {
		this.imgs = imgs;
	}
	public String getLbs() {
		return lbs;
	}
	public void setLbs(String lbs) {
		this.lbs = lbs;
	}
	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public String getTonum() {
		return tonum;
	}
	public void setTonum(String tonum) {
		this.tonum = tonum;
	}
	public String getTscore() {
		return tscore;
	}
	public void setTscore(String tscore) {
		this.tscore = tscore;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	public String getDt() {
		return dt;
	}
	public void setDt(String dt) {
		this.dt = dt;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getLgicon() {
		return lgicon;
	}
	public void setLgicon(String lgicon) {
		this.lgicon = lgicon;
	}
	
	
}
