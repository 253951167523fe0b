/*
 * Holds one route row: start, end and way names, a distance text formatted in the constructor, and
 * a flag stored as an int.
 */
package com.bellalix.eds;

class ModelRouteRow
{
  private String start,end,way,way_loc,distance;
  private int value=0;

  public ModelRouteRow(String start, String end, String way, String way_loc, String distance, int value)
  {
    this.start = start;
    this.end = end;
    this.way = way;
    this.way_loc = way_loc;

    // The distance is parsed as a float; "123.46" rounds to "123 km", and "12.345" gives 123.45,
    // rounded to 123, then divided by 10.0, giving "12.3 km". The 99.95 cut-off keeps values that
    // would round up to 100.0 whole; non-numeric text throws NumberFormatException.
    Float flDist = Float.parseFloat(distance);
    if(flDist>=99.95)
    {
      distance = String.valueOf(Math.round(flDist));
    }
    else
    {
      distance = String.valueOf((Math.round(flDist*10))/10.0);
    }
    this.distance = distance+" km";

    this.value = value;
  }

  /**
   * Indexes 0, 1 and 2 return start, end and way; any other index returns null.
   */
  public String getName(int i)
  {
    switch(i)
    {
      case 0:
        return start;
      case 1:
        return end;
      case 2:
        return way;
      default:
        return null;
    }
  }

  public String getDistance()
  {
    return distance;
  }

  /**
   * Any non-zero value counts as true.
   */
  public boolean getValue()
  {
    return (value!=0) ? true : false;
  }

  private void setName(String name,int i)
  {
    switch(i)
    {
      case 0:
        this.start = name;
        break;
      case 1:
        this.end = name;
        break;
      case 2:
        this.way = name;
        break;
    }
  }

  private void setDistance(String distance)
  {
    this.distance = distance;
  }

  private void setValue(boolean value)
  {
    if(value)
      this.value =1;
    else
      this.value=0;
  }
}
