/*
 * Parses a text parameter format into a list of ParameterInfo entries, then writes a binary header
 * describing them and sizes the fixed-length text form. parse must run before
 * generateMessageHeader, and genFormatStream, called from it, is what fills each entry's esize, so
 * the data sizes and BufferFormatter's loops read zero widths until the header has been generated.
 */
package dravaLor;

import ads.ADSWPBufferBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ParameterList extends ArrayList<ParameterInfo> {
	
	/**
	 * Reads one entry: a direction letter (M both ways, O input only, S output only), a format
	 * letter taken as byte minus 64, length digits, a comma, optional decimal digits, then
	 * optional ",occurs" and ",second". For "MA10,0." it adds an ALPHA entry of length 10 and
	 * returns the offset of the dot.
	 */
	private int	parseParameter(byte[] aSrc, int aOffs, int aLen) {
		ParameterInfo	p;
		int			v;
		byte 		ch;
		int			sOffs;

		p = new ParameterInfo();
// M, O or S
		if((ch = aSrc[aOffs++]) == 'M') ;
		else if(ch == 'O')
			p.inputOnly = true;
		else if(ch == 'S')
			p.outputOnly = true;
		else
			return -1;

		if(aOffs >= aLen)
			return -1;
// format: Broker nick names
		v = aSrc[aOffs++] - 64;
		if(v < 0 || v > 31 || (ParameterInfo.VALID_TYPES_MASK & (1 << v)) == 0)
			return -1;
		p.format = (byte)v;
		if(aOffs >= aLen)
			return -1;
// length
		v = 0;
		for(sOffs = aOffs;aOffs < aLen && (ch = aSrc[aOffs]) >= '0' && ch <= '9';++aOffs) {
			v = 10 * v + (ch - '0');
		}
		// At least one length digit is required and it must be followed by a comma; the decimal
		// digits, by contrast, may be empty and then count as zero.
		if(aOffs <= sOffs || aOffs >= aLen || aSrc[aOffs++] != ',')
			return -1;
		p.length = (short)v;
// decimals
		v = 0;
		for(sOffs = aOffs;aOffs < aLen && (ch = aSrc[aOffs]) >= '0' && ch <= '9';++aOffs) {
			v = 10 * v + (ch - '0');
		}
		// Something must follow the decimals, so an entry at the very end of the array without a
		// terminator fails.
		if(aOffs >= aLen)
			return -1;
		p.decimals = (byte)v;
// occurrs
		if(aSrc[aOffs] == ',') {
			v = 0;
			for(sOffs = (++aOffs);aOffs < aLen && (ch = aSrc[aOffs]) >= '0' && ch <= '9';++aOffs) {
				v = 10 * v + (ch - '0');
			}
			if(aOffs <= sOffs || aOffs >= aLen)
				return -1;
			p.occurrs = (short)v;
// more occurrs
			if(aSrc[aOffs] == ',') {
				v = 0;
				for(sOffs = (++aOffs);aOffs < aLen && (ch = aSrc[aOffs]) >= '0' && ch <= '9';++aOffs) {
					v = 10 * v + (ch - '0');
				}
				if(aOffs <= sOffs || aOffs >= aLen)
					return -1;
				p.secondd = (short)v;
			}
		}

		this.add(p);
		return aOffs;
	}
	
	/**
	 * Returns the offset just past the terminating dot, or -1 if an entry fails or the array ends
	 * first; entries added before the failure stay in the list.
	 */
	public int	parse(byte[] aSrc, int aOffs) {
		int lLen = aSrc.length;
		int lOffs = aOffs;


		while(lOffs >= 0 && lOffs < lLen) {
			if(aSrc[lOffs] ==  '.')
				return lOffs+1;

			lOffs = parseParameter(aSrc,lOffs,lLen);
		}
		return -1;
	}

	public boolean	genFormatStream(OutputStream aStream) throws IOException {
		short occ;
		boolean IsAnArray;

		for(ParameterInfo p : this) {
			// With both dimensions set, an array prefix carries the first dimension and the entry
			// itself is written with the second.
			if(IsAnArray = ((occ = p.occurrs) != 0))
				if(p.secondd != 0) {
					ADSWPBufferBuilder.writeParamArray(aStream,p.inputOnly,p.outputOnly,occ);
					occ = p.secondd;
				}
			switch(p.format) {
				case ParameterInfo.PARAM_FORMAT_NUMERIC:
					p.esize = (short)(1 + p.length + p.decimals);
					ADSWPBufferBuilder.writeParamNumeric(aStream,IsAnArray,p.inputOnly,p.outputOnly,(byte) p.length,p.decimals,occ);
					break;
				case ParameterInfo.PARAM_FORMAT_PACKED:
					p.esize = (short) (1 + p.length + p.decimals);
					ADSWPBufferBuilder.writeParamPacked(aStream,IsAnArray,p.inputOnly,p.outputOnly,(byte)p.length,p.decimals,occ);
					break;
				case ParameterInfo.PARAM_FORMAT_INTEGER:
					// The widths are a sign plus the digits the integer size can hold, matching
					// editInteger: a 2-byte integer gives 6, a sign and five digits.
					p.esize = (short) ((p.length == 1) ? 4:(p.length == 2) ? 6:11);
					ADSWPBufferBuilder.writeParamInt(aStream,IsAnArray,p.inputOnly,p.outputOnly,(byte)p.length,occ);
					break;
				case ParameterInfo.PARAM_FORMAT_ALPHA:
					p.esize = p.length;
					ADSWPBufferBuilder.writeParamAlpha(aStream,IsAnArray,p.inputOnly,p.outputOnly,p.length,occ);
					break;
				case ParameterInfo.PARAM_FORMAT_BINARY:
					p.esize = p.length;
					ADSWPBufferBuilder.writeParamBinary(aStream,IsAnArray,p.inputOnly,p.outputOnly,p.length,occ);
					break;
				case ParameterInfo.PARAM_FORMAT_DATE:
					p.esize = 8;
					ADSWPBufferBuilder.writeParamDate(aStream,IsAnArray,p.inputOnly,p.outputOnly,occ);
					break;
				case ParameterInfo.PARAM_FORMAT_LOGICAL:
					p.esize = 1;
					ADSWPBufferBuilder.writeParamLogical(aStream,IsAnArray,p.inputOnly,p.outputOnly,occ);
					break;
				case ParameterInfo.PARAM_FORMAT_TIME:
					p.esize = 15;
					ADSWPBufferBuilder.writeParamTime(aStream,IsAnArray,p.inputOnly,p.outputOnly,occ);
					break;
				case ParameterInfo.PARAM_FORMAT_FLOAT:
					p.esize = (short) ((p.length == 4) ? 13:22);
					ADSWPBufferBuilder.writeParamFloat(aStream,IsAnArray,p.inputOnly,p.outputOnly,(byte)p.length,occ);
					break;
				default:
					return false;
			}
		}
		return true;
	}


	public int	getInputDataSize()  {
		int tSize = 0;

		for(ParameterInfo p : this) {
			
			if(p.outputOnly)
				continue;
			// A two-dimensional array counts occurrs times secondd, as the formatter loops do.
			if (p.occurrs <= 1 && p.secondd == 0)
				tSize += p.esize;
			else
				tSize += p.occurrs * Math.max(1, p.secondd) * p.esize;
		}
		return tSize;
	}
	
	public int	getOutputDataSize()  {
		int tSize = 0;

		for(ParameterInfo p : this) {
			
			if(p.inputOnly)
				continue;
			// A 3 by 2 array whose esize is 6 counts 3 * 2 * 6 = 36 bytes.
			if (p.occurrs <= 1 && p.secondd == 0)
				tSize += p.esize;
			else
				tSize += p.occurrs * Math.max(1, p.secondd) * p.esize;
		}
		return tSize;
	}

	/**
	 * The header is the name padded or cut to 8 bytes, two zero bytes, the parameter count, the
	 * format length and the format bytes. The format goes into its own stream first so that its
	 * length can be written ahead of it. On failure, bytes already written stay in aOut.
	 */
	public boolean	generateMessageHeader(ByteArrayOutputStream aOut, String aSubProg) {
		ByteArrayOutputStream	paramFormat;
		short		pcount;
// Cabe‡a para programas sem nome ?
		if(aOut == null || aSubProg.isEmpty())
			return false;

//Tamanho correto !!
		if(aSubProg.length() != 8)
			aSubProg = (aSubProg + "        ").substring(0,8);

		try {
			
// Cabe‡a TO programas n‹o importa quantos
			aOut.write(aSubProg.getBytes());
			aOut.write(0); aOut.write(0);
			paramFormat = new ByteArrayOutputStream();
			if(!genFormatStream(paramFormat))
				return false;
// quantidade de PARAMETROS
			pcount = (short) this.size();

			ADSWPBufferBuilder.writeShort(aOut, pcount );
// tamanho do formato
			pcount = (short) paramFormat.size();
			ADSWPBufferBuilder.writeShort(aOut,pcount);
// Formato caso existam parametros.

			aOut.write(paramFormat.toByteArray());
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public void reset () { // Only cleans the list
		this.clear();
	}
}
