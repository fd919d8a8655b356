/*
 * A mutable record for one parameter, with public fields and matching getters and setters. Ocra's
 * PSKC methods take arrays of it together with an element count.
 */
package ocra;

public class ReturnParam {
	public int index;
	public int param_name;
	public char type;
	public String tag;
	public String content;
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public int getparam_name() {
		return param_name;
	}
	public void setparam_name(int param_name) {
		this.param_name = param_name;
	}
	public char gettype() {
		return type;
	}
	public void settype(char type) {
		this.type = type;
	}
	public String gettag() {
		return tag;
	}
	public void settag(String tag) {
		this.tag = tag;
	}
	public String getcontent() {
		return content;
	}
	public void setcontent(String content) {
		this.content = content;
	}
}
