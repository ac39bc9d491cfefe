/*
 * Label view that plays a chained blinking sequence on its icons. On icon_brand, animations 1, 2
 * and 3 run in turn; the end of 3 starts 4 on icon_brand and 5 on blackIcon1 together, and the end
 * of 5 starts 6 on blackIcon2. When 6 ends, num goes up and the chain restarts from 1 until two
 * rounds have finished, after which the whole view is made invisible. startAnimation resets the
 * round count and any started animation before starting over.
 */
package la.mika.android.mywidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import la.mika.android.R;

public class TagViewLeft extends RelativeLayout {
	
	private Animation animation_1;
	private Animation animation_2;
	private Animation animation_3;
	private Animation animation_4;
	private Animation animation_5;
	private Animation animation_6;
	
	private ImageView blackIcon1;
	private ImageView blackIcon2;
	private ImageView icon_brand;
	
	/**
	 * Number of completed rounds; the sequence ends when it reaches 2.
	 */
	private int num = 0;

	public TagViewLeft(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.label_detail_left, this);
		animation_1 = AnimationUtils.loadAnimation(context, R.anim.white_anim1);
		animation_2 = AnimationUtils.loadAnimation(context, R.anim.white_anim2);
		animation_3 = AnimationUtils.loadAnimation(context, R.anim.white_anim3);
		animation_4 = AnimationUtils.loadAnimation(context, R.anim.white_anim4);
		animation_5 = AnimationUtils.loadAnimation(context, R.anim.black_anim4);
		animation_6 = AnimationUtils.loadAnimation(context, R.anim.black_anim5);
		// The icons are looked up in the inflated layout by ids from R.label.
		blackIcon1 = (ImageView) findViewById(R.label.blackIcon1);
		blackIcon2 = (ImageView) findViewById(R.label.blackIcon2);
		icon_brand = (ImageView) findViewById(R.label.icon_brand);
		
		animation_1.setAnimationListener(new Animation.AnimationListener(){  
			  
	            @Override  
	            public void onAnimationStart(Animation animation) {  
	                  
	            }  
	  
	            @Override  
	            public void onAnimationRepeat(Animation animation) {  
	                  
	            }  
	  
	            @Override  
	            public void onAnimationEnd(Animation animation) {  
	            	// Each listener resets its finished animation so that it can start again in
	            	// the next round.
	            	animation_1.reset();
	                icon_brand.startAnimation(animation_2);
	            }  
	                 
	        });  
	      
	    animation_2.setAnimationListener(new Animation.AnimationListener(){  
	          
	            @Override  
	            public void onAnimationStart(Animation animation) {  
	                  
	            }  
	  
	            @Override  
	            public void onAnimationRepeat(Animation animation) {  
	                  
	            }  
	  
	            @Override  
	            public void onAnimationEnd(Animation animation) {  
	            	animation_2.reset();
	            	icon_brand.startAnimation(animation_3);
	            }  
	        });   
	    
	    animation_3.setAnimationListener(new Animation.AnimationListener(){  
	        
	            @Override  
	            public void onAnimationStart(Animation animation) {  
	                  
	            }  
	  
	            @Override  
	            public void onAnimationRepeat(Animation animation) {  
	                  
	            }  
	  
	            @Override  
	            public void onAnimationEnd(Animation animation) {  
	            	animation_3.reset();
	            	icon_brand.startAnimation(animation_4);
	            	// Two animations run at once on different icons; only the chain through 5 and
	            	// 6 continues the sequence.
	            	blackIcon1.startAnimation(animation_5);
	            }  
	    });   
	  
		animation_4.setAnimationListener(new Animation.AnimationListener(){  
		      
		        @Override  
		        public void onAnimationStart(Animation animation) {  
		              
		        }  
		
		        @Override  
		        public void onAnimationRepeat(Animation animation) {  
		              
		        }  
		
		        @Override  
		        public void onAnimationEnd(Animation animation) {  
		        	// Nothing starts here; the next round depends on animation 6 finishing.
		        	animation_4.reset();
		        }  
		});   
		
		animation_5.setAnimationListener(new Animation.AnimationListener(){  
			  
			        @Override  
			        public void onAnimationStart(Animation animation) {  
			              
			        }  

			        @Override  
			        public void onAnimationRepeat(Animation animation) {  
    
			        }  

			        @Override  
			        public void onAnimationEnd(Animation animation) {  
			        	animation_5.reset();
			        	blackIcon2.startAnimation(animation_6);
			        }  
		});   
    
		animation_6.setAnimationListener(new Animation.AnimationListener(){  
			  
				        @Override  
				        public void onAnimationStart(Animation animation) {  
				              
				        }  

				        @Override  
				        public void onAnimationRepeat(Animation animation) {  
	    
				        }  

				        @Override  
				        public void onAnimationEnd(Animation animation) {  
				        	animation_6.reset();

				        	// After the first round num is 1 and the chain restarts; after the
				        	// second it is 2 and the view hides.
				        	num++;
				        	
				        	//重现闪烁
				        	if (num < 2) {
								icon_brand.startAnimation(animation_1);
							}else{
								// Hides this whole layout, not only the icons.
								TagViewLeft.this.setVisibility(INVISIBLE);
							}
				        }  
		}); 
	}

	public void startAnimation() {
		// The count is reset before restarting, so each call gets two full rounds.
		num = 0;
		stopAnimation();
		icon_brand.startAnimation(animation_1);
	}

	/**
	 * Resets only the animations that have started, clearing their state before a fresh start.
	 */
	public void stopAnimation() {
		
		// 关闭所有显示动画
		if (animation_1.hasStarted())
			animation_1.reset();
		if (animation_2.hasStarted())
			animation_2.reset();
		if (animation_3.hasStarted())
			animation_3.reset();
		if (animation_4.hasStarted())
			animation_4.reset();
		if (animation_5.hasStarted())
			animation_5.reset();
		if (animation_6.hasStarted())
			animation_6.reset();
	}
}
