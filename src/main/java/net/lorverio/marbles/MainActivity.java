/*
 * Runs a single-screen catching game: a splash shows for two seconds, then a menu whose play
 * button grows through a short animation before the game panel appears. Most animations are
 * Runnables that repost themselves through a new Handler every 5 ms while their condition holds.
 * The touch listener steers the cup loops through the shared fields touching, touchSense and
 * paused. Two falling views are spawned and moved down each tick; on reaching the bottom or
 * overlapping the cup they change lives or score and are replaced by a freshly drawn type. A final
 * lost life ends the round, shows the menu again and raises the Base64-encoded high score in
 * shared preferences if it was beaten.
 */
package net.lorverio.marbles;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Game state lives in fields shared by the anonymous Runnables and listeners built in onCreate.
 * Each new Handler() binds to the calling thread's looper, and every call site here runs on the UI
 * thread, so all loops run there.
 */
public class MainActivity extends ActionBarActivity {

	// Required
	RelativeLayout marblesSplash,marblesMenuLayout,marblesGameMenu,marblesCurrentScoreMenu;
	/**
	 * Score and high score labels on the game and menu screens, plus the end-of-round text that
	 * doubles as the share button.
	 */
	TextView marblesScore,marblesHighScore,marblesCurrentScore;
 	/**
 	 * marblesLives shows a drawable chosen by name from the current lives count.
 	 */
 	ImageView marblesThumbnail,marblesLogo,marblesPlay,marblesCup,marblesPause,marblesLives;
	/**
	 * badGuyParams is reused scratch space: each spawn or move step overwrites it before use.
	 */
	RelativeLayout.LayoutParams cupParams,badGuyParams;
	
	// Animation Related
	int playResize = 0;
	/**
	 * Each of these Runnables reposts itself while its condition holds; they stop by not
	 * reposting, never by being removed from a Handler.
	 */
	Runnable animationPlay,animationCup,rotationCup;
	
	// The bad guys!
	Runnable theActOfBringingInTheBadGuys,animationTheBadGuys;
	/**
	 * Length of the four parallel arrays below; index i in all of them describes the same falling
	 * object.
	 */
	int badGuyNum ;
	/**
	 * Hit rects of the falling views, read again from the views on every tick before the collision
	 * test.
	 */
	Rect[] badguy;
	/**
	 * The falling views themselves; a slot holds a view attached to marblesGameMenu until it is
	 * removed and replaced.
	 */
	View[] badguys;
	/**
	 * Pixels added to a falling view's top margin on each 5 ms tick.
	 */
	int[] badguyspeed;
	/**
	 * Holds one of "badguy", "goodguy" or "heart" and decides what a catch or a miss does.
	 */
	String[] badguytype;
	
	// Stats
	int lives=3,score;
	/**
	 * Cup hit rect, rebuilt each tick from the cup view so it follows both its movement and its
	 * rotation.
	 */
	Rect cup;
    float cupMiddle;
    /**
     * Fallback high score when none is stored; it is encoded and then decoded like a stored value,
     * so Integer.parseInt always receives digits on a first run.
     */
    String defaultString = "0";
    
    // Booleans
    boolean gameStarted = false,touching = false, paused = false;
    
    // Etc ...
    String touchSense,scoreString;
    /**
     * The same preference key holds the Base64 text of the high score; it is read at start-up and
     * at every game over.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below, or those calls return
		// null.
		setContentView(R.layout.main);
		
		// The action bar is hidden so the game panel fills the screen.
		this.getSupportActionBar().hide();
        
 		
		/* Disk Read and Write*/ 
		prefs = this.getSharedPreferences("pokerface", MODE_PRIVATE);
        // One editor serves both game-over paths; each write is followed by commit().
        editor = prefs.edit();
        
		/* Mapping Views */
 		marblesSplash = (RelativeLayout) findViewById(R.id.marblesSplash);
		marblesMenuLayout = (RelativeLayout) findViewById(R.id.marblesMenuLayout);
		marblesGameMenu = (RelativeLayout) findViewById(R.id.marblesGameMenu);
		marblesCurrentScoreMenu = (RelativeLayout) findViewById(R.id.marblesCurrentScoreMenu);
		 
		marblesThumbnail = (ImageView) findViewById(R.id.marblesThumbnail);
		marblesLogo = (ImageView) findViewById(R.id.marblesLogo);
		marblesPlay = (ImageView) findViewById(R.id.marblesPlay);
		marblesCup = (ImageView) findViewById(R.id.marblesCup);
		marblesPause = (ImageView) findViewById(R.id.marblesPause);
		marblesLives = (ImageView) findViewById(R.id.marblesLives);
		
		marblesScore = (TextView) findViewById(R.id.marblesScore);
		marblesHighScore = (TextView) findViewById(R.id.marblesHighScore);
		marblesCurrentScore = (TextView) findViewById(R.id.marblesCurrentScore);
		
		/* Type Fonts */
        marblesScore.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/hiramarupro.ttf"));
        marblesHighScore.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/hiramarupro.ttf"));
        marblesCurrentScore.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/hiramarupro.ttf"));
        
        /* Setting values to views*/
 		marblesHighScore.setText("  " + new String(Base64.decode(prefs.getString("pokerface",Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT)));
		// Puts the high score icon to the left of the text; the two leading spaces in the text pad
		// it away from the icon.
		marblesHighScore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.highscore, 0, 0, 0);
		
        
        // Two objects fall at once, and the game-over code removes slots 0 and 1 by index, so that
        // code depends on this count.
        badGuyNum = 2;
        badguys = new View[badGuyNum];
        badguyspeed = new int[badGuyNum];
        badguytype = new String[badGuyNum];
        badguy = new Rect[badGuyNum];
        
        /* Play Button Animation */
        animationPlay = new Runnable() {  
            public void run() {  
            	 
            	// The button grows by 10 on each of 11 ticks (playResize 0 to 10), +110 in all,
            	// which playResizeChange takes back. Keep the two numbers in step.
            	if(playResize<=10){
            		marblesPlay.setMinimumWidth(marblesPlay.getWidth()+10);
            		marblesPlay.setMinimumHeight(marblesPlay.getHeight()+10);
            		
            		playResize++;
            	
            		animatePlay();
            	} else {            		
            		
            		// Arms the first-touch branch in the touch listener, which captures the cup's
            		// rect at the start of the round.
            		gameStarted = true;
            		playResize = 0;
            		// Re-enables the play button disabled in startGame, ready for the next round.
            		marblesPlay.setEnabled(true);
            		marblesMenuLayout.setVisibility(View.GONE);
            		marblesGameMenu.setVisibility(View.VISIBLE);
            		
            		int playResizeChange = 110;
            		marblesPlay.setMinimumWidth(marblesPlay.getWidth()-playResizeChange);
            		marblesPlay.setMinimumHeight(marblesPlay.getHeight()-playResizeChange);
            		
            		marblesPause.setVisibility(View.VISIBLE);
            		marblesPause.setImageResource(R.drawable.pause);
            	
            		// Objects appear 500 ms after the game panel becomes visible.
            		bringInTheBadGuys();
            	}
            }  
        };
        
 
        /* Touch controls */
        marblesGameMenu.setOnTouchListener(new View.OnTouchListener() {
            // Direction comes only from which half of the panel is touched. For example, on a 1080
            // px wide panel a touch at x = 540 gives "right" and one at x = 539 gives "left".
            public boolean onTouch(View view, MotionEvent event) {
                
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                	
                	
                    if(event.getX() >= marblesGameMenu.getWidth()/2) {
                    	touchSense ="right";
                    } else if(event.getX() < marblesGameMenu.getWidth()/2) {
                    	touchSense ="left";
                    }
                 
               	    touching = true;
                    // DOWN starts both the tilt loop and the movement loop. MOVE below only
                    // reposts the tilt loop, because the movement loop keeps reposting itself
                    // while touching is true.
                    rotateCup();
                   	animateCup();
                    
                   	// gameStarted is true only between the end of the play animation and the first
                   	// touch. That touch takes the cup's starting hit rect and X.
                   	if(gameStarted){
                		
                		gameStarted = false;
                	
                		cup = new Rect();
                		marblesCup.getHitRect(cup);
             
                		cupMiddle = marblesCup.getX();
                	}
                	
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                	
                    if(event.getX() >= marblesGameMenu.getWidth()/2) {
                    	touchSense ="right";
                    } else if(event.getX() < marblesGameMenu.getWidth()/2) {
                    	touchSense ="left";
                    }
                    
                	touching = true;
                    rotateCup();
                    
                } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ) {
                	
                	// A second finger going down or up re-reads the direction, but getX() without
                	// an index reports pointer 0, so the first finger's side still decides.
                	touching = false;
                	
                	if(event.getX() >= marblesGameMenu.getWidth()/2) {
                    	touchSense ="right";
                    } else if(event.getX() < marblesGameMenu.getWidth()/2) {
                    	touchSense ="left";
                    }
                    
                	touching = true;
                    rotateCup();
                
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE ) {
                	
                	// Clearing touching ends the movement loop, and the tilt loop switches to
                	// easing the cup back toward upright.
                	touching = false;
                	rotateCup();
                	
                }
                
                // Returning true consumes the DOWN event, which is what lets this panel receive
                // the MOVE and UP events of the same gesture.
                return true;
            } // onTouch()
        } // OnTouchListener()
        );
        
        /* Share in game score */
        marblesCurrentScoreMenu.setOnClickListener(new View.OnClickListener() {
            // Shares the value of score at tap time, which is the finished round's total because
            // score is reset only when a new round starts.
            public void onClick(View view) {
            	
            	String shareBody = "My score was " + score + " in Marbles! Can you beat that? https://play.google.com/store/apps/details?id=com.example.marbles";
                // The text is sent with ACTION_SEND as text/plain through a chooser, so the user
                // picks the target app.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, "Share Score via"));
            }
        });
		
        /* Cup Animation */
        animationCup = new Runnable() {  
            public void run() {  

            	// While paused this loop does nothing and does not repost, so the cup stays still
            	// until a new touch starts it again.
            	if(!paused){
	            	if(touchSense.equals("right")){
	            		 // Moving right steps 13 px; past the right bound the cup wraps. For
	            		 // example, with a width of 1000 the bound is 915, and x = 920 becomes
	            		 // 1000 - 920 - 148 = -68, near the left edge.
	            		 if(marblesCup.getX()<=marblesGameMenu.getWidth()-85){
	                    	marblesCup.setX(marblesCup.getX()+13);
	            		}else if(marblesCup.getX()>marblesGameMenu.getWidth()-85){
	            			marblesCup.setX((marblesGameMenu.getWidth() - marblesCup.getX()-148));
	            		}
	            		 
	            	}else if(touchSense.equals("left")){
	            		// Moving left steps 10 px; below -70 it wraps. For example, with a width
	            		// of 1000, x = -75 becomes 1000 - 75 - 2 = 923.
	            		if(marblesCup.getX()>=-70){
	                    	marblesCup.setX(marblesCup.getX()-10);
	                	}else if(marblesCup.getX()<-70){
	                		marblesCup.setX((marblesGameMenu.getWidth()+marblesCup.getX()) - 2);
	                	}
	                	
	            	}          	             
	        		
	             // The loop lives only as long as a finger is down.
	             if(touching){
	            	 animateCup();
	             }
	        	}
            }  
        };
        
        /* Rotating the Cup */
        rotationCup = new Runnable() {  
            public void run() {  
            	// Each tick changes the tilt by one degree. Held left from 0, it steps down while
            	// the rotation is at least -10, ending at -11. After release it steps back up
            	// while at or below 0, so from -11 it ends at 1.
            	if(!paused){
	             if(touching){
	            	 if(touchSense.equals("left") && marblesCup.getRotation()>=-10){
	                	 marblesCup.setRotation(marblesCup.getRotation()-1);
	                	 rotateCup();
	                 }else if(touchSense.equals("right") && marblesCup.getRotation()<=10){
	                	 marblesCup.setRotation(marblesCup.getRotation()+1);
	                	 rotateCup();
	                 }
	             }
	             else {
	            	 if(touchSense.equals("left") && marblesCup.getRotation()<=0){
	                	 marblesCup.setRotation(marblesCup.getRotation()+1);
	                	 rotateCup();
	                 }else if(touchSense.equals("right") && marblesCup.getRotation()>=0){
	                	 marblesCup.setRotation(marblesCup.getRotation()-1);
	                	 rotateCup();
	                 }
	             }
            	}
            } 
        };
        
    	/* Creating Bad/Good Guys and Hearts*/
    	theActOfBringingInTheBadGuys = new Runnable() {  
            // Fills every slot once at round start. Later replacements happen inside
            // animationTheBadGuys with the same drawing rules.
            public void run() {  
               
        		for(int i = 0;i<badguys.length;i++){
        			
        			// Draws 0 to 15: values 2 to 6 (5 of 16) make a bad guy, 15 (1 of 16) makes a
        			// heart, and the other 10 values make a good guy.
        			int randomType = (int)Math.floor(Math.random()*16);
        			
        			switch(randomType){
            		case 2:
            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
            			badguytype[i] = "badguy";
            			break;
            		case 3:
            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
            			badguytype[i] = "badguy";
            			break;
            		case 4:
            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
            			badguytype[i] = "badguy";
            			break;
            		case 5:
            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
            			badguytype[i] = "badguy";
            			break;
            		case 6:
            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
            			badguytype[i] = "badguy";
            			break;
            		case 15:
            			badguys[i] = getLayoutInflater().inflate(R.layout.heart, null);
            			badguytype[i] = "heart";
            			break;
            		default:
        				badguys[i] = getLayoutInflater().inflate(R.layout.goodguy, null);
        				badguytype[i] = "goodguy";
            			break;
        			}
        			
        			// Speed grows with the score at spawn time and is capped. For example, score 3
        			// gives 13 px per tick, score 5 gives 15, and anything above 5 gives 17.
        			if(score<=5){
            			badguyspeed[i]=10+score;
            		}else{
            			
            			badguyspeed[i]=17;
            		}
        			
        			// Ids 0 and 1 match the slot index.
        			badguys[i].setId(i);
        			
        	   		badGuyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	   		badGuyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	   		// Random horizontal start. For example, with a panel width of 1000,
        	   		// floor(random * 970) gives 0 to 969, and subtracting 10 gives -10 to 959.
        	   		badGuyParams.leftMargin = (int)Math.floor(Math.random()*(marblesGameMenu.getWidth()-20-10))-10;
        	   		// The top margin starts at 0, so the new object enters at the top of the
        	   		// panel.
        	   		marblesGameMenu.addView(badguys[i], badGuyParams);	 
        	   		
        	   		badguy[i] = new Rect();
        	   		// A view just added has not been laid out yet, so this rect may be empty; it
        	   		// is read again on every tick before use.
        	   		badguys[i].getHitRect(badguy[i]);
        		}
        		
				animateTheBadGuys();
            }  
        };  
        
        /* Start Animating the BadGuys and Hearts*/
        animationTheBadGuys = new Runnable() {
            // Each tick moves every object down, handles objects that reached the bottom, checks
            // overlap with the cup, and then reposts itself. A game over returns without
            // reposting.
            public void run() {  
                 	
            	if(!paused){
            		for(int i = 0;i<badguys.length;i++){
            			
            			badGuyParams = (RelativeLayout.LayoutParams) badguys[i].getLayoutParams();
            			// Movement is done through the layout's top margin, so the view's position
            			// changes on the next layout pass.
            			badGuyParams.topMargin = badGuyParams.topMargin + badguyspeed[i];
            	  		badguys[i].setLayoutParams(badGuyParams);
            	  
            	  		// getY() reflects the last layout, so the bottom test lags the margin
            	  		// change by up to a tick.
            	  		if(badguys[i].getY()>=marblesGameMenu.getHeight()){
            	  			
            	  			// Only a missed good guy costs a life; bad guys and hearts that fall
            	  			// past the bottom are simply replaced.
            	  			if(badguytype[i]=="goodguy"){
            	  				// Losing the last life ends the round here instead of lowering
            	  				// lives to 0, which has no drawable.
            	  				if(lives==1){
            	  					// Cleared so the next round's loops are not left stopped by a
            	  					// pause from this one.
            	  					paused = false;
            	  					
            	  					((ViewManager)badguys[0].getParent()).removeView(badguys[0]);
                          			((ViewManager)badguys[1].getParent()).removeView(badguys[1]);
            	  					
            	  					marblesScore.setText("0");
    		          				
    		          				// Lets the first touch of the next round capture the cup rect
    		          				// again.
    		          				gameStarted = true;
    		          	    		
    		          				marblesMenuLayout.setVisibility(View.VISIBLE);            			
    		          		    	marblesGameMenu.setVisibility(View.GONE);
    		          		    	
    		          				marblesLives.setImageResource(R.drawable.lives_3);
    		          	    		
    		          				// The end-of-round panel shows the score and is also the share
    		          				// button.
    		          				marblesCurrentScoreMenu.setVisibility(View.VISIBLE);
            	  					marblesCurrentScore.setText("Game Over! Score : "+score+"\n\nShare");
  	
            	  					
            	  					// Decodes the stored high score, or the encoded "0" fallback
            	  					// when nothing is stored yet.
            	  					scoreString = new String(Base64.decode(prefs.getString("pokerface",Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT));
 	            	  		    	
            	  					// Stored only when strictly greater, so a tie leaves it
            	  					// unchanged. commit() writes before the high score label reads the
            	  					// value back.
            	  					if(Integer.parseInt(scoreString)<score){
	           	  			    		  
	            	  						scoreString = ""+score;
		            	  					 
		            	  					editor.putString("pokerface", Base64.encodeToString(scoreString.getBytes(), Base64.DEFAULT));
		            	  			    	editor.commit();
		            	  			    }
            	  					
            	  					marblesHighScore.setText("  " + new String(Base64.decode(prefs.getString("pokerface",Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT)));
            	  					
            	  					// Leaving without reposting stops the fall loop; the next
            	  					// round's spawn starts it again.
            	  					return;
            	  				}
            	  				
            	  				lives--;
            			  		// The image is looked up by name, so lives 2 maps to the drawable
            			  		// lives_2.
            			  		marblesLives.setImageResource(getResources().getIdentifier("lives_"+lives, "drawable", getPackageName()));      
      			  			 
            	  			}
            	   			
            	  			// The fallen view is removed and the slot refilled at the top with a
            	  			// newly drawn type and speed, using the same rules as the initial
            	  			// spawn.
            	  			if(badguys[i]!=null){
		            	  		((ViewManager)badguys[i].getParent()).removeView(badguys[i]);
		  		  			}
            	   			
            	   			int randomType = (int)Math.floor(Math.random()*16);
	            			
	            			switch(randomType){
		            		case 2:
		            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
		            			badguytype[i] = "badguy";
		            			break;
		            		case 3:
		            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
		            			badguytype[i] = "badguy";
		            			break;
		            		case 4:
		            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
		            			badguytype[i] = "badguy";
		            			break;
		            		case 5:
		            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
		            			badguytype[i] = "badguy";
		            			break;
		            		case 6:
		            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
		            			badguytype[i] = "badguy";
		            			break;
		            		case 15:
		            			badguys[i] = getLayoutInflater().inflate(R.layout.heart, null);
		            			badguytype[i] = "heart";
		            			break;
		            		default:
		        				badguys[i] = getLayoutInflater().inflate(R.layout.goodguy, null);
		        				badguytype[i] = "goodguy";
		            			break;
		        			}
	            			
	            			if(score<=5){
		            			badguyspeed[i]=10+score;
		            		}else{
		            			badguyspeed[i]=17;
		            		}
	            			
	            			badguys[i].setId(i);
	            			
	            	   		badGuyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            	   		badGuyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	            	   		badGuyParams.leftMargin = (int)Math.floor(Math.random()*(marblesGameMenu.getWidth()-20-10))-10;
	            	   		
	            	   		marblesGameMenu.addView(badguys[i],badGuyParams);
	            	   		
	            	   		badguy[i] = new Rect();
		            		badguys[i].getHitRect(badguy[i]);
            	  		}
            	  		
            	  		
            	  		// The rect is read after any replacement above, so the overlap test uses
            	  		// the slot's current view.
            	  		badguy[i] = new Rect();
        	   			badguys[i].getHitRect(badguy[i]);
        	   			
        	   			cup = new Rect();
        				marblesCup.getHitRect(cup);
        	   			
        		        // Any overlap counts, and containment is tested as well as intersection.
        		        if(Rect.intersects(cup, badguy[i]) || cup.contains(badguy[i]) ){	

        		        			// Catching a bad guy costs a life and, on the last life, ends
        		        			// the round exactly as a missed good guy does.
        		        			if(badguytype[i]=="badguy"){
        		        		
	        		  				if(lives==1){
	        		  					paused = false;
	        		  					
	        		  					((ViewManager)badguys[0].getParent()).removeView(badguys[0]);
		                      			((ViewManager)badguys[1].getParent()).removeView(badguys[1]);
	        		  					
	        		  					marblesScore.setText("0");
    		          		    	
	  		          				gameStarted = true;
	  		          	    		
	  		          				marblesMenuLayout.setVisibility(View.VISIBLE);            			
    		          		    	marblesGameMenu.setVisibility(View.GONE);
    		          		    	
	  		          				marblesLives.setImageResource(R.drawable.lives_3);
	  		          	    		
	  		          				marblesCurrentScoreMenu.setVisibility(View.VISIBLE);
	        		  				marblesCurrentScore.setText("Game Over! Score : "+score+"\n\nShare");

	  		          	    		scoreString = new String(Base64.decode(prefs.getString("pokerface",Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT));
	  		          	    		  
	  			            	  		if(Integer.parseInt(scoreString)<score){
	  			           	  			    		  
	  			            	  						scoreString = ""+score;
	  				            	  					 
	  				            	  					 editor.putString("pokerface", Base64.encodeToString(scoreString.getBytes(), Base64.DEFAULT));
	  				            	  			    	 editor.commit();
	  				            	  			    
	  				            	  			}
	  			            	  		
	  		          	    		marblesHighScore.setText("  " + new String(Base64.decode(prefs.getString("pokerface",Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT)));
	  			           	  			  	
	  				            return;
	        		  				}
	        		  				
        		        			lives--;
        				  			marblesLives.setImageResource(getResources().getIdentifier("lives_"+lives, "drawable", getPackageName()));      
	      				  				
        		        		
        		        	
		        		  			if(badguys[i]!=null){
				            	  			((ViewManager)badguys[i].getParent()).removeView(badguys[i]);
		      				  		}
		        		  			
		        		  			int randomType = (int)Math.floor(Math.random()*16);
				            			
				            			switch(randomType){
					            		case 2:
					            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
					            			badguytype[i] = "badguy";
					            			break;
					            		case 3:
					            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
					            			badguytype[i] = "badguy";
					            			break;
					            		case 4:
					            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
					            			badguytype[i] = "badguy";
					            			break;
					            		case 5:
					            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
					            			badguytype[i] = "badguy";
					            			break;
					            		case 6:
					            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
					            			badguytype[i] = "badguy";
					            			break;
					            		case 15:
					            			badguys[i] = getLayoutInflater().inflate(R.layout.heart, null);
					            			badguytype[i] = "heart";
					            			break;
					            		default:
					        				badguys[i] = getLayoutInflater().inflate(R.layout.goodguy, null);
					        				badguytype[i] = "goodguy";
					            			break;
					        			}
				            			
				            			if(score<=5){
					            			badguyspeed[i]=10+score;
					            		}else{
					            			badguyspeed[i]=17;
					            		}
				            			
				            			badguys[i].setId(i);
				            			
				            	   		badGuyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				            	   		badGuyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				            	   		badGuyParams.leftMargin = (int)Math.floor(Math.random()*(marblesGameMenu.getWidth()-20-10))-10;
				            	   		
				            	   		marblesGameMenu.addView(badguys[i],badGuyParams);
				            	   		
				            	   		badguy[i] = new Rect();
					            		badguys[i].getHitRect(badguy[i]);
		        		        		
        		        	} else if(badguytype[i]=="goodguy"){
	        		        	// Each caught good guy scores 1. For example, reaching 6 makes
	        		        	// every later spawn fall at the capped 17 px per tick.
	        		        	score++;
	        		        	marblesScore.setText(""+score);
	        		        	
        		        		if(badguys[i]!=null){
			            	  		((ViewManager)badguys[i].getParent()).removeView(badguys[i]);
        		        		}
        		        		
			  		  			int randomType = (int)Math.floor(Math.random()*16);
			            			
			            			switch(randomType){
				            		case 2:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
				            			badguytype[i] = "badguy";
				            			break;
				            		case 3:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
				            			badguytype[i] = "badguy";
				            			break;
				            		case 4:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
				            			badguytype[i] = "badguy";
				            			break;
				            		case 5:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
				            			badguytype[i] = "badguy";
				            			break;
				            		case 6:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
				            			badguytype[i] = "badguy";
				            			break;
				            		case 15:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.heart, null);
				            			badguytype[i] = "heart";
				            			break;
				            		default:
				        				badguys[i] = getLayoutInflater().inflate(R.layout.goodguy, null);
				        				badguytype[i] = "goodguy";
				            			break;
				        			}
			            			
			            			if(score<=5){
				            			badguyspeed[i]=10+score;
				            		}else{
				            			badguyspeed[i]=17;
				            		}
			            			
			            			badguys[i].setId(i);
			            			
			            	   		badGuyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			            	   		badGuyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			            	   		badGuyParams.leftMargin = (int)Math.floor(Math.random()*(marblesGameMenu.getWidth()-20-10))-10;
			            	   		
			            	   		marblesGameMenu.addView(badguys[i],badGuyParams);
			            	   		
			            	   		badguy[i] = new Rect();
				            		badguys[i].getHitRect(badguy[i]);
	    		
        		        	} else if(badguytype[i]=="heart"){
        		        		// A heart adds a life only below 3; at 3 it is still removed and
        		        		// replaced, but nothing changes.
        		        		if(lives<3){
        				  			lives++;
        				  			marblesLives.setImageResource(getResources().getIdentifier("lives_"+lives, "drawable", getPackageName()));      
        		        		}
        		        		if(badguys[i]!=null){
			            	  		((ViewManager)badguys[i].getParent()).removeView(badguys[i]);
        		        		}
        		        		
			  		  			int randomType = (int)Math.floor(Math.random()*16);
			            			
			            			switch(randomType){
				            		case 2:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
				            			badguytype[i] = "badguy";
				            			break;
				            		case 3:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
				            			badguytype[i] = "badguy";
				            			break;
				            		case 4:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
				            			badguytype[i] = "badguy";
				            			break;
				            		case 5:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
				            			badguytype[i] = "badguy";
				            			break;
				            		case 6:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.badguy, null);
				            			badguytype[i] = "badguy";
				            			break;
				            		case 15:
				            			badguys[i] = getLayoutInflater().inflate(R.layout.heart, null);
				            			badguytype[i] = "heart";
				            			break;
				            		default:
				        				badguys[i] = getLayoutInflater().inflate(R.layout.goodguy, null);
				        				badguytype[i] = "goodguy";
				            			break;
				        			}
			            			
			            			if(score<=5){
				            			badguyspeed[i]=10+score;
				            		}else{
				            			badguyspeed[i]=17;
				            		}
			            			
			            			badguys[i].setId(i);
			            			
			            	   		badGuyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			            	   		badGuyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			            	   		badGuyParams.leftMargin = (int)Math.floor(Math.random()*(marblesGameMenu.getWidth()-20-10))-10;
			            	   		
			            	   		marblesGameMenu.addView(badguys[i],badGuyParams);
			            	   		
			            	   		badguy[i] = new Rect();
				            		badguys[i].getHitRect(badguy[i]);
	    		
        		        	}}	
            		}
		    		
            				if(badguys.length==0){
            			   		new Handler().post(theActOfBringingInTheBadGuys);
            			}
				
            		// Reposting at the end of the tick is what keeps the loop running; a game over
            		// returns earlier and skips this.
            		animateTheBadGuys();
            	}
            }  
        };
     
		
        // The splash stays for 2000 ms before the menu is shown.
        new Handler().postDelayed(new Runnable() {
		    public void run(){  
		    	 
		    	marblesSplash.setVisibility(View.GONE);
		    	marblesMenuLayout.setVisibility(View.VISIBLE);
		    }
		}, 2000);
         
	}
	
 
	 
	// Start Game
	public void startGame(View view){
		// The button takes no taps until its animation ends, so only one round starts.
		marblesPlay.setEnabled(false);
		animatePlay();
		// The play animation only runs after this method returns, so resetting lives and score
		// after posting it has no effect on order.
		lives=3;
		score=0;
	}
	
	public void pauseGame(View view){
		// Toggles between playing and paused. Resuming reposts the bad-guy loop because it stopped
		// while paused; before the round's objects are in play their spawn starts it instead.
		if(paused){
    		marblesPause.setImageResource(R.drawable.pause);
    		paused = false;
    		
    		// A game over removes the falling views from the panel, so after it the first slot has
    		// no parent and resuming does not restart the loop.
    		if(badguys[0]!=null && badguys[0].getParent()!=null){
    			animateTheBadGuys();
    		}
    	} else {
    		marblesPause.setImageResource(R.drawable.playy);
    		paused = true;
    	}
	}
	
    /**
     * super is never called, so Back never finishes the activity: on the menu the task goes to the
     * background, and during play the game pauses.
     */
    @Override
    public void onBackPressed() {
    	if(marblesMenuLayout.getVisibility()==View.VISIBLE){
    		moveTaskToBack(true);
		}
    	if(marblesGameMenu.getVisibility()==View.VISIBLE){
    		marblesPause.setImageResource(R.drawable.playy);
    		paused = true;
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	if(marblesGameMenu.getVisibility()==View.VISIBLE){
    		marblesPause.setImageResource(R.drawable.playy);
    		paused = true;
    	}
    }
	
	// Animations using Handler
	public void animatePlay(){
		// Each call creates a new Handler on the current thread's looper, and the posted Runnable
		// runs after about 5 ms.
		new Handler().postDelayed(animationPlay, 5); 
	}
	
	public void animateCup(){
		new Handler().postDelayed(animationCup, 5);
	}
	
	public void rotateCup(){
		new Handler().postDelayed(rotationCup, 5);
	}
	
	
	// Bringing In The BadGuys
	public void bringInTheBadGuys(){
		 // The 500 ms delay separates the panel appearing from the objects being spawned.
		 new Handler().postDelayed(theActOfBringingInTheBadGuys,500);
	}
	
	public void animateTheBadGuys(){
		// The same 5 ms delay sets the fall speed per tick: an object moves its badguyspeed pixels
		// every 5 ms.
		new Handler().postDelayed(animationTheBadGuys,5);
	}

}
