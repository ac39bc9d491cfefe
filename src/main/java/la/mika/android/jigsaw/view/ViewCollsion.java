/*
 * Hit-tests a touch point against a closed polygon. It casts a segment from the fixed point (-10,
 * -10) to the touch point and sums a crossing mark for each edge. A proper crossing adds 2 and a
 * touch at an edge endpoint adds 1 or 3, so a total not divisible by 4 counts as inside. Example:
 * a point inside a convex polygon crosses one edge, the total is 2, and it is a hit.
 */
package la.mika.android.jigsaw.view;

import java.util.List;

public class ViewCollsion {

	public static boolean isCollsion(int eventX, int eventY, List<PathParam> plists){
		
		PathParam point = new PathParam();
		point.x = eventX;
		point.y = eventY;
		
		PathParam p1;
		PathParam p2 = null;
		PathParam pp = new PathParam();
		//点的边界处理
		pp.x = -10;
		pp.y = -10;
		
		//交点个数
		int allcross = 0;
		
		// size indexes the repeated closing point, which the loop skips; edge 0 joins the last
		// real vertex to the first. Lists with fewer than two points never enter the loop and
		// return false.
		for (int i = 0, size = plists.size()-1; i < size; i++) {
			
			PathParam p = plists.get(i); 
			
			if(i == 0){
				p1 = plists.get(size-1);
				p2 = p;
			} else {
				p1 = p2;
				p2 = p;
			}
			
			int cross = isLineCross(pp, point, p1, p2);
			allcross += cross;
		}
		if (allcross%4 == 0) return false;
		return true;
	}
	
	/**
	 * 判断两条线段是否相交
	 * 
	 * @param line1Start
	 * @param line1End
	 * @param Line2Start
	 * @param Line2End
	 * @return 1 在一端相交， 2 正常相交， 0不相交
	 */
	public static int isLineCross(PathParam line1Start, PathParam line1End, PathParam Line2Start, PathParam Line2End) {
		//line1一端相交， line1正常相交， 不相交
		int mark = 0;
		float line1start = (Line2Start.x - line1Start.x)*(Line2End.y - line1Start.y) - (Line2End.x - line1Start.x)*(Line2Start.y - line1Start.y);
		float line1end = (Line2Start.x - line1End.x)*(Line2End.y - line1End.y) - (Line2End.x - line1End.x)*(Line2Start.y - line1End.y);

		float line2start = (line1Start.x - Line2Start.x)*(line1End.y - Line2Start.y) - (line1End.x - Line2Start.x)*(line1Start.y - Line2Start.y);
		float line2end = (line1Start.x - Line2End.x)*(line1End.y - Line2End.y) - (line1End.x - Line2End.x)*(line1Start.y - Line2End.y);
		
		if (((line1start * line1end) < 0) && (line2start * line2end) < 0) {
		//	line1Start、 line1End在Line2Start和line2End两端
			mark = 2;
		}else if((line2start == 0 || line2end == 0) && (line1start * line1end) <= 0){
		//	line1Start、line1End至少有一点在Line2Start或line2End上
			if ((line2start > 0) || (line2end < 0)) {
				mark = 1;
			}else if((line2start < 0) || (line2end > 0)){
				mark = 3;
			}
		}
		
		return mark;
	}
	
}
