/*
 * Holds one goods record returned by the backend as seventeen String fields, each filled by the
 * constructor and exposed through a getter and setter pair with no parsing or validation.
 */
package allobj;

//后台数据返回的商品对象
public class GoodsObj {

	/**
	 * Every value is kept as the raw string from the backend, so numeric or date fields must be
	 * parsed by callers.
	 */
	private String id,st,spid,score,cmt,dt,bt,ft,ckt,onm,mobile,itfee,aid,dsp,subdt,ct,sign;

	/**
	 * Arguments are positional and all of type String, so passing two of them in swapped order
	 * still compiles and silently stores each value in the wrong field; keep call sites in this
	 * exact order.
	 */
	public GoodsObj(String id, String st, String spid, String score,
			String cmt, String dt, String bt, String ft, String ckt,
			String onm, String mobile, String itfee, String aid,
			String dsp, String subdt, String ct, String sign) {
		this.id = id;
		this.st = st;
		this.spid = spid;
		this.score = score;
		this.cmt = cmt;
		this.dt = dt;
		this.bt = bt;
		this.ft = ft;
		this.ckt = ckt;
		this.onm = onm;
		this.mobile = mobile;
		this.itfee = itfee;
		this.aid = aid;
		this.dsp = dsp;
		this.subdt = subdt;
		this.ct = ct;
		this.sign = sign;
	}
	
	
	public String getSign() {
		return sign;
	}


	public void setSign(String sign) {
		this.sign = sign;
	}


	public String getCt() {
		return ct;
	}

	public void setCt(String ct) {
		this.ct = ct;
	}

	public String getSubdt() {
		return subdt;
	}

	public void setSubdt(String subdt) {
		this.subdt = subdt;
	}

	public String getDsp() {
		return dsp;
	}

	public void setDsp(String dsp) {
		this.dsp = dsp;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getItfee() {
		return itfee;
	}

	public void setItfee(String itfee) {
		this.itfee = itfee;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	/**
	 * The accessor pair for onm is spelled getonm and setonm in lower case, so callers must use
	 * that exact casing.
	 */
	public String getonm() {
		return onm;
	}

	public void setonm(String onm) {
		this.onm = onm;
	}

	public String getCkt() {
		return ckt;
	}

	public void setCkt(String ckt) {
		this.ckt = ckt;
	}

	public String getFt() {
		return ft;
	}

	public void setFt(String ft) {
		this.ft = ft;
	}

	public String getBt() {
		return bt;
	}

	public void setBt(String bt) {
		this.bt = bt;
	}

	public String getDt() {
		return dt;
	}

	public void setDt(String dt) {
		this.dt = dt;
	}

	public String getCmt() {
		return cmt;
	}

	public void setCmt(String cmt) {
		this.cmt = cmt;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getSpid() {
		return spid;
	}

	public void setSpid(String spid) {
		this.spid = spid;
	}

	public String getSt() {
		return st;
	}

	public void setSt(String st) {
		this.st = st;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
