/*
 * Runs a team robot as a state machine on Zustand: state 1 sweeps in arcs while the radar turns,
 * and state 2 fires until a tick budget runs out. A scan under 600 pixels aims the gun and enters
 * state 2. Misses, wall hits and the tracked enemy's death fall back to state 1 with power 1, and
 * colors follow energy after bullet and wall events.
 */
package ss2010.KnockoutBombers;

import java.awt.Color;

import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Bomberone extends TeamRobot {
	
	
	public class ColorEngine{
	
	
	/**
	 * Thresholds: 60 and up is green, 40 up to 60 is yellow, 0 up to 40 is red.
	 */
	public void change(double energy, TeamRobot robot){
		
		// Energy below zero matches no branch, so the colors stay as they were.
		if(energy >= 60){
			robot.setAllColors(Color.green);
		}
		else if(energy < 60 && energy >= 40){
			robot.setAllColors(Color.yellow);
		}
		else if(energy < 40 && energy >= 0){
			robot.setAllColors(Color.red);
		}
		
	}
	
}
	    
ColorEngine colorengine = new ColorEngine();
	 
	   
		 int Zustand=1;		//Status

		 boolean sweepRadarLeft = true;
		 
		 String trackName;

		 /**
		  * Shots left in state 2; overwritten from the target distance on each scan and hit.
		  */
		 double hitCounter = 1000;
		 
		 boolean leftTurn = false;
		 
		 double targetDistance = 0;
		 
		 double bulletVelocity = 8;

		 int firePower = 1;



	public void run() {
		
		setAllColors(Color.green);
		
		
		while (true) {
			
			//Hauptlogik
			
			switch(Zustand){
			
			case 0:				//Nichts tun
				leerlauf();
				break;
			case 1:				//Suchen
				setRadarColor(Color.blue);
				suche();
				break;
			case 2:				//Fixieren
				setRadarColor(Color.red);
				fixiere();	
				break;
			
			
			default:			//Fehler
				System.out.println("Ungueltiger Zustand");
				break;
			}
		}
	}

	public void leerlauf(){
	}

	public void suche(){

		if(leftTurn==true) {
			setTurnLeft(180);
		}
		else{
			setTurnRight(180);
		}

		setAhead(30);

		if (sweepRadarLeft==true) {
			setTurnRadarLeft(45);
		}
		else {
			setTurnRadarRight(45);
		}
		execute();
	}

	public void fixiere(){
		// The decrement comes first, so a budget of 50 fires 49 times, then reaches 0 and returns
		// to searching.
		hitCounter--;

		if(hitCounter > 0) {

			fire(firePower);

		}else {
			Zustand=1;
			firePower = 1;
		}
	}


  	public void onScannedRobot(ScannedRobotEvent e){

        // Only an exact match of this whole string is skipped.
        if(e.getName().equals("ss2010.KnockoutBombers.Bombertwo*")){
            return;
        }

  		if(e.getDistance() < 600) {

			stop();
    		
    		targetDistance = e.getDistance();
        	
        	clearAllEvents();
       
        	
	        setAdjustGunForRobotTurn(true);

        	// Absolute bearing minus gun heading, normalized to the shortest turn: heading 0.5,
        	// bearing 0.3 and gun 2.0 give -1.2, a left turn.
        	setTurnGunRightRadians(Utils.normalRelativeAngle(getHeadingRadians() + e.getBearingRadians() - getGunHeadingRadians()));	//Geschuetz ausrichten

        	setTurnRadarLeft(0);						// RAdar nicht mehr drehen
        	
        	Zustand = 2;
        
        	// A target at 400 pixels gives 50.
        	hitCounter = targetDistance / bulletVelocity;
        	
        	if (e.getDistance() < 150){
            			firePower = 15;
            		}        
    	}  		
    }

	public void onRobotDeath(RobotDeathEvent e){

    	if (e.getName().equals(trackName)) {
    		trackName = null;				// Gegner vergessen
    		Zustand = 1;
			firePower = 1;
    	}
    
    
    }

    public void onBulletMissed(BulletMissedEvent e){

		colorengine.change(getEnergy(),this);
    	Zustand = 1;
		firePower = 1;
    }


    public void onHitWall(HitWallEvent e) {
   		
    	colorengine.change(getEnergy(),this);
    	
    	// A bearing of 30 gives a left turn of 150 degrees, which points straight away from the
    	// wall.
    	turnLeft(Utils.normalRelativeAngleDegrees(180 - e.getBearing()));
        
      	ahead(500);

    	// A wall on the right flips the arc direction that suche uses.
    	if(e.getBearing() > 0) {
    		leftTurn = !leftTurn;
    	}
    	Zustand = 1;        	
		firePower = 1;
	}  

     
    public void onBulletHit(BulletHitEvent e){
		
    	colorengine.change(getEnergy(),this);
    	
    	hitCounter = targetDistance / bulletVelocity;
		trackName = e.getName();	//Gegner merken
		// Grows by one per hit until a miss, wall hit, tracked death or spent budget resets it.
		firePower++;
    } 
    
   
    public void onHitByBullet(HitByBulletEvent e){
   		
    	colorengine.change(getEnergy(),this);
    	
    	// Blocking moves; the current state is left unchanged.
    	turnLeft(90);
    	back(200);
    	
    }
}
