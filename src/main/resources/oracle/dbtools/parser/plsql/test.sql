select d.dname, count(*) cnt, sum(e.sal) total
from emp e, dept d
where e.deptno = d.deptno and e.sal > 1000
group by d.dname
order by d.dname;

insert into emp (empno, ename, deptno) values (7999, 'SCOTT', 10);

update emp set sal = sal * 1.1 where deptno = 20;
